/*
 * Drives the gift-code dialog opened through the native redeemGiftCode entry and checks each
 * outcome. An item code reaches the native callback and shows toasts, refused codes toast their
 * reason, and a discount code halves the next order until a payment is reported.
 */
package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GiftCodeTest extends AppTestBase {

    /**
     * The code dialog reuses the et_userCode field id.
     */
    private void redeem(String code) {
        type(R.id.et_userCode, code);
        tap(R.id.btn_dialog_confirm);
    }

    @Test
    public void itemCodeReachesTheGameAndUnity() throws Exception {
        launch();
        callNative("redeemGiftCode");
        settle();
        redeem("GIFT2024");
        // The native side's callback is read from captured standard output.
        await(() -> output().contains("[native] onRedeemCallback(gold_pack)"));
        await(() -> ShadowToast.showedToast("Cdkey兑换成功gold_pack"));
        await(() -> ShadowToast.showedToast(string(R.string.lilith_uni_inde_sdk_cdkey_success)));
    }

    @Test
    public void refusedCodesToastTheirReason() throws Exception {
        launch();
        callNative("redeemGiftCode");
        settle();
        redeem("");
        assertTrue(view(R.id.btn_dialog_confirm).isClickable());
        // An empty code is stopped before any request is sent, and the button stays usable.
        assertTrue(backend.requests("/api/sdk/cdkey/redeem").isEmpty());
        String[][] cases = {
            {"NOPE", string(R.string.lilith_uni_inde_sdk_input_cdkey_code_error_not_found)},
            {"OLDCODE", string(R.string.lilith_uni_inde_sdk_input_cdkey_code_error_expired)},
        };
        for (String[] c : cases) {
            redeem(c[0]);
            await(() -> c[1].equals(toast()));
            assertTrue(view(R.id.btn_dialog_confirm).isClickable());
        }
        // The same code is redeemed first under an empty plat_uid, so this user's try is refused
        // as already used.
        backendPost("/api/sdk/cdkey/redeem", "plat_uid=&code=WELCOME");
        redeem("WELCOME");
        await(() -> string(R.string.lilith_uni_inde_sdk_input_cdkey_code_error_has_use).equals(toast()));
    }

    @Test
    public void discountLowersTheNextOrderUntilAPaymentIsReported() throws Exception {
        launchIdentified("张三", IdentityTest.ADULT);
        callNative("redeemGiftCode");
        settle();
        redeem("SALE50");
        await(() -> string(R.string.lilith_uni_inde_sdk_cdkey_success).equals(toast()));
        assertTrue(ShadowToast.showedToast(string(R.string.lilith_uni_inde_sdk_input_cdkey_discount)));
        assertEquals("0.5", activity.getSharedPreferences("discount_sharePerference", 0).getString("vip_month", "1"));
        assertTrue(dialog().isShowing());
        tap(R.id.dialog_text_close);

        callNative("pay", PayTest.payJson(1000, "vip_month"));
        await(() -> !backend.requests("/pay/apply_order_id").isEmpty());
        // The 1000 passed to payJson goes out as 500, which is the stored factor 0.5 times 1000.
        assertEquals("500", backend.requests("/pay/apply_order_id").get(0).get("order_money"));

        // The reset of the factor to 1 follows the report asynchronously, hence the await.
        channel().reportPaySuccToServer(activity, "vip_month", "100001", "");
        await(() -> "1".equals(activity.getSharedPreferences("discount_sharePerference", 0).getString("vip_month", "")));
        assertEquals("vip_month", backend.requests("/pay/new_report_single_pay").get(0).get("item_id"));
    }
}
