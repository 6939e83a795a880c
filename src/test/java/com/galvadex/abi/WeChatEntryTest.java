package com.galvadex.abi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.galnotra.sdk.uni.in.app.wechatAlipay.BasePayStrategy;
import com.galnotra.sdk.uni.in.app.wechatAlipay.wechat.BaseWXPayEntryActivity;
import com.galnotra.sdk.uni.in.app.wechatAlipay.wechat.WechatPayCallbackObserver;
import com.galnotra.sdk.uni.inde.observer.BaseObserver;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WeChatEntryTest extends AppTestBase {

    @Test
    public void wechatsPayResultReachesThePayObservers() {
        launchIdentified("张三", IdentityTest.ADULT);
        activity.lilithPay("");
        await(() -> dialog().findViewById(R.id.rl_wechat) != null);

        Intent where = new Intent().setComponent(new ComponentName("com.galvadex.abi", "com.galvadex.abi.wxapi.WXPayEntryActivity"));
        ResolveInfo entry = activity.getPackageManager().resolveActivity(where, 0);
        assertEquals(BaseWXPayEntryActivity.class.getName(), entry.activityInfo.targetActivity);

        List<Integer> codes = new ArrayList<>();
        WechatPayCallbackObserver observer = new WechatPayCallbackObserver() {
            @Override
            protected void onPayResp(PayResp resp) {
                codes.add(resp.errCode);
            }
        };
        BasePayStrategy.mThirdPayObservable.addObserver(observer, BaseObserver.TYPE_CURRENT_THREAD_SYNC);

        // WeChat answers the way its SDK sends to an app.
        PayResp resp = new PayResp();
        resp.errCode = -2;
        resp.prepayId = "wx500001";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.galvadex.abi";
        args.targetClassName = "com.galvadex.abi.wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        args.token = "com.tencent.mm.openapi.token";
        MMessageActV2.send(activity, args);
        Intent delivered = shadowOf(activity.getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");

        BaseWXPayEntryActivity received = Robolectric.buildActivity(BaseWXPayEntryActivity.class, delivered).setup().get();
        settle();
        assertEquals(List.of(-2), codes);
        assertTrue(received.isFinishing());
        BasePayStrategy.mThirdPayObservable.deleteObserver(observer);
        tap(R.id.dialog_text_close);
    }
}
