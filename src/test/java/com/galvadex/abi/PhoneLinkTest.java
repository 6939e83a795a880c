/*
 * Walks the phone-link dialog opened by the native linkPhone call through the backend's send and
 * verify endpoints. A number must pass checkPhoneNumber before any code is sent, and sending
 * starts a resend countdown. A wrong code, a number already bound by another player, or too many
 * sends each end in their own toast. A correct code reports the number to the native game and
 * shows a success toast.
 */
package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.galnotra.sdk.uni.inde.dialog.LinkPhoneCustomDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PhoneLinkTest extends AppTestBase {

    @Test
    public void phoneIsLinkedWithTheTextedCode() throws Exception {
        launch();
        callNative("linkPhone");
        settle();
        // This number fails the format check, so the illegal-number hint appears and no code
        // request reaches the backend.
        type(R.id.et_userName, "23800000001");
        tap(R.id.btn_dialog_verification_code);
        assertEquals(View.VISIBLE, view(R.id.tv_phone_num_illegal).getVisibility());
        assertTrue(backend.requests("/api/sdk/phone/send_code").isEmpty());

        type(R.id.et_userName, "13800000001");
        tap(R.id.btn_dialog_verification_code);
        await(() -> string(R.string.lilith_uni_inde_sdk_code_sending).equals(toast()));
        Button resend = (Button) view(R.id.btn_dialog_verification_code);
        // After a send the button shows a countdown label and stays unclickable until it ends.
        assertTrue(resend.getText().toString().startsWith("重新发送("));
        assertFalse(resend.isClickable());

        String code = backend.smsCode("13800000001");
        // Picks a six-digit code that surely differs from the one sent, so the wrong-code path is
        // taken whatever code the backend made.
        type(R.id.et_userCode, code.equals("000000") ? "111111" : "000000");
        tap(R.id.btn_dialog_confirm);
        await(() -> string(R.string.dialog_verification_code_error).equals(toast()));

        type(R.id.et_userCode, code);
        tap(R.id.btn_dialog_confirm);
        await(() -> output().contains("[native] onPhoneLinkCallback(13800000001)"));
        await(() -> ShadowToast.showedToast("手机绑定成功13800000001"));
    }

    @Test
    public void codeLimitAndPhonesBoundElsewhereAreRefused() throws Exception {
        launch();
        callNative("linkPhone");
        settle();
        type(R.id.et_userName, "13900000002");
        tap(R.id.btn_dialog_verification_code);
        await(() -> backend.smsCode("13900000002") != null);
        String mine = backend.smsCode("13900000002");
        // Another player binds the number first.
        backendPost("/api/sdk/phone/send_code", "plat_uid=other&phone=13900000002");
        backendPost("/api/sdk/phone/verify_code", "plat_uid=other&phone=13900000002&code=" + backend.smsCode("13900000002"));
        type(R.id.et_userCode, mine);
        tap(R.id.btn_dialog_confirm);
        await(() -> string(R.string.dialog_verification_code_phone_has_bound).equals(toast()));

        // Two more taps exceed the backend's send limit, which the dialog shows as a toast.
        tap(R.id.btn_dialog_verification_code);
        tap(R.id.btn_dialog_verification_code);
        await(() -> string(R.string.lilith_uni_inde_sdk_get_verification_code_limite).equals(toast()));
        assertTrue(LinkPhoneCustomDialog.checkPhoneNumber("13900000002"));
        // Ten digits and a country-prefixed form are both rejected, while the plain eleven-digit
        // form passes.
        assertFalse(LinkPhoneCustomDialog.checkPhoneNumber("1390000000"));
        assertFalse(LinkPhoneCustomDialog.checkPhoneNumber("+8613900000002"));
    }
}
