/*
 * Covers pay2. The tests check the order request sent to the server, the unpaid and paid outcomes,
 * the refusal of a zero ratio and of an order the server rejects, and pay cooperation. The pay
 * helper orders two of product 3 at the given price and ratio.
 */
package com.pritario.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvatix.mergeSdk.merge.MergeSdkCore;
import com.cyvatix.mergeSdk.merge.param.PayParams;
import com.cyvatix.sdk.pay.CyvaTixPaySDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends TestApp {
    private static void pay(int price, int ratio) throws Exception {
        MergeSdkCore.getInstance().pay2(new PayParams(new JSONObject("{\"productID\":\"3\",\"productName\":\"gems\","
                + "\"price\":" + price + ",\"buyNum\":2,\"ratio\":" + ratio + "}")), true);
    }

    @Test
    public void payOrdersFromTheServerAndReportsTheOrderPaidOrUnpaid() throws Exception {
        server = TestApp.startServer();
        TestApp.launchSignedIn();
        pay(6, 10);
        // pay is called on the main thread here: the order is requested in the background
        assertNull(server.received("order"));
        TestApp.waitFor(() -> server.received("order") != null);
        Map<String, String> order = server.received("order");
        // For price 6, two items and ratio 10, the server receives money 600, total 1200 and the
        // signed-in uid 1001.
        assertEquals("600 1200 1001", order.get("money") + " " + order.get("total") + " " + order.get("uid"));
        TestApp.waitFor(() -> TestApp.logged("onResult: -30 支付未完成:gems"));
        // The next order is answered as paid, which the app reports as onPayResult 2 with a
        // success toast.
        CyvaTixPaySDK.getInstance().answerPaid(true);
        pay(6, 10);
        TestApp.waitFor(() -> TestApp.logged("onPayResult: 2"));
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aZeroRatioOrARefusedOrderFails() throws Exception {
        server = TestApp.startServer();
        TestApp.launchSignedIn();
        // A zero ratio is refused at once, before any request, so no wait is needed.
        pay(6, 0);
        assertTrue(TestApp.logged("onResult: -40 ratio不能是0"));
        // The server refuses an order priced 0, and the app reports -50.
        pay(0, 10);
        TestApp.waitFor(() -> TestApp.logged("onResult: -50 获取订单失败"));
    }

    @Test
    public void payCooperationPaysThroughTheSdkWithTheOrdersAppId() throws Exception {
        server = TestApp.startServer("orderExtension={\"payCooperation\":1,\"appid\":\"cp9\",\"cpLoginKey\":\"k\"}");
        TestApp.launchSignedIn();
        pay(6, 10);
        TestApp.waitFor(() -> TestApp.logged("onResult: -30 支付未完成:gems"));
        // The pay SDK was called with the appid from the order extension.
        assertEquals("cp9", ReflectionHelpers.getField(CyvaTixPaySDK.getInstance(), "appId"));
    }
}
