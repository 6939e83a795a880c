/*
 * Exercises the pay flow from both entry points, the Unity call lilithPay and the native pay call,
 * against the simulated backend. An order id is applied for first, and the pay-switch dialog then
 * offers the allowed methods. Confirming signs a payment, and the outcome goes to Unity as
 * OnPayResult and to the native game as onPayCallback. Age bands from IdentityTest set the limits:
 * an adult can pay 20000, a twelve-year-old is refused at 6000 and an under-eight player is
 * refused even at 100, each refusal shown as a toast without the dialog.
 */
package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import com.galnotra.sdk.uni.in.app.wechatAlipay.comment.PaySwitchDialog;
import com.galnotra.sdk.uni.inde.model.PayRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class PayTest extends AppTestBase {

    /**
     * Builds the JSON the native game passes to pay; only price and internal item id vary between
     * tests, so the order and item fields stay comparable.
     */
    static String payJson(int price, String internalItemId) throws Exception {
        return new PayRequest.Builder().setOrderId("o1").setPrice(price).setItemId("item")
                .setItemName("礼包").setItemDesc("礼包说明").setInternalItemId(internalItemId)
                .build().toJSON().toString();
    }

    /**
     * True only while the top dialog is showing and contains the Alipay row, which marks it as the
     * pay-switch dialog rather than another SDK dialog.
     */
    private boolean paySwitchShowing() {
        Dialog d = dialog();
        return d != null && d.isShowing() && d.findViewById(R.id.rl_alipay) != null;
    }

    @Test
    public void lilithPayGoesFromOrderIdToAlipayAndUnityHearsTheResult() {
        launchIdentified("张三", IdentityTest.ADULT);
        // lilithPay answers an empty string at once; the order is placed asynchronously, so the
        // test waits for the dialog.
        assertEquals("", activity.lilithPay(""));
        await(this::paySwitchShowing);
        Map<String, String> order = backend.requests("/pay/apply_order_id").get(0);
        // With an empty argument the order amount comes out as 600, checked against the order-id
        // request the backend recorded.
        assertEquals("600", order.get("order_money"));
        assertEquals("taptap_inapp", order.get("plat"));

        tap(R.id.btn_dialog_confirm);
        await(() -> !backend.requests("/api/sdk/pay/single_apply").isEmpty());
        Map<String, String> sign = backend.requests("/api/sdk/pay/single_apply").get(0);
        // pay_type 3 is what the Alipay choice sends when signing, and the amount matches the
        // order.
        assertEquals("3", sign.get("pay_type"));
        assertEquals("600", sign.get("total_fee"));
        // Signing reuses the order id already applied for, so only one order-id request exists.
        assertEquals(backend.requests("/pay/apply_order_id").size(), 1);
        // The signed order's ext value is persisted in the "finals" preferences under the channel
        // key.
        await(() -> activity.getSharedPreferences("finals", 0).getString("taptap", "").contains(sign.get("ext")));
        // No Alipay app here: the payment stays unpaid and Unity hears a failure code.
        await(() -> unity().stream().anyMatch(m -> m.contains("OnPayResult")));
        // An escaped zero code in the first Unity message would mean success, so the payment must
        // not look successful.
        assertFalse(unity().get(0).contains("\\\"code\\\":0"));

        activity.lilithPay("");
        await(this::paySwitchShowing);
        // Closing the dialog instead of confirming cancels, and Unity gets a second OnPayResult
        // carrying -1.
        tap(R.id.dialog_text_close);
        await(() -> unity().size() == 2);
        assertTrue(unity().get(1).contains("OnPayResult") && unity().get(1).contains("-1"));
    }

    @Test
    public void adultPaysAnyAmountThroughTheNativeBridge() throws Exception {
        launchIdentified("张三", IdentityTest.ADULT);
        callNative("pay", payJson(20000, "big_pack"));
        await(this::paySwitchShowing);
        assertEquals("20000", backend.requests("/pay/apply_order_id").get(0).get("order_money"));
        tap(R.id.dialog_text_close);
        // The native callback carries false, no order and -1 with an empty message when the player
        // closes the dialog.
        await(() -> output().contains("[native] onPayCallback(false, null, -1, )"));
    }

    @Test
    public void twelveYearOldIsRefusedAboveFiveThousand() throws Exception {
        launchIdentified("李四", IdentityTest.AGED_12);
        callNative("pay", payJson(6000, "big_pack"));
        await(() -> unity().stream().anyMatch(m -> m.contains("OnPayResult")));
        // The limit toast appears and Unity hears -1, and the pay-switch dialog is never shown.
        assertEquals(string(R.string.lilith_uni_inde_sdk_pay_limit), toast());
        assertTrue(unity().get(0).contains("-1"));
        await(() -> output().contains("[native] onPayCallback(false, null, -1, )"));
        assertFalse(paySwitchShowing());
    }

    @Test
    public void underEightIsRefusedAnyPayment() throws Exception {
        launchIdentified("小明", IdentityTest.UNDER_8);
        callNative("pay", payJson(100, "small_pack"));
        await(() -> unity().stream().anyMatch(m -> m.contains("OnPayResult")));
        assertEquals(string(R.string.lilith_uni_inde_sdk_pay_limit_under8), toast());
        assertFalse(paySwitchShowing());
    }

    @Test
    public void paySwitchOffersOnlyAllowedMethodsAndWechatNeedsItsApp() {
        launchIdentified("张三", IdentityTest.ADULT);
        activity.lilithPay("");
        await(this::paySwitchShowing);
        assertEquals(View.VISIBLE, view(R.id.rl_alipay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_wechat).getVisibility());
        tap(R.id.rl_wechat);
        tap(R.id.btn_dialog_confirm);
        settle();
        // Without WeChat installed nothing is signed, and Unity hears a failure.
        assertTrue(backend.requests("/api/sdk/pay/single_apply").isEmpty());
        await(() -> unity().stream().anyMatch(m -> m.contains("OnPayResult")));
        assertTrue(unity().get(0).contains("-1"));

        // A flavour that allows WeChat alone hides Alipay and pays by WeChat.
        List<String> chosen = new ArrayList<>();
        // newInstance takes a dialog factory, a choice callback and two flags; with the first
        // false and the second true only the WeChat row is visible, and confirming hands "wechat"
        // to the callback.
        PaySwitchDialog.newInstance(context -> new AlertDialog.Builder(context).setView(
                LayoutInflater.from(context).inflate(R.layout.lilith_uni_inde_dialog_pay_switch, null)).create(),
                chosen::add, false, true).show(activity.getFragmentManager(), "");
        settle();
        assertEquals(View.GONE, view(R.id.rl_alipay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_wechat).getVisibility());
        tap(R.id.btn_dialog_confirm);
        assertEquals(List.of("wechat"), chosen);
    }

    @Test
    public void payRequestSurvivesItsJson() throws Exception {
        // A round trip through toJSON and fromJSON keeps price, internal item id and order id.
        PayRequest request = PayRequest.fromJSON(payJson(600, "vip"));
        assertEquals(600, request.getPrice());
        assertEquals("vip", request.getInternalItemId());
        assertEquals("o1", request.getOrderId());
        JSONObject json = request.toJSON();
        assertEquals("礼包", json.getString("item_name"));
        // is_consumable comes out true although the builder never set it.
        assertTrue(json.getBoolean("is_consumable"));
    }
}
