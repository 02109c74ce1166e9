package com.draranor.majdapp.server;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Scanner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/** Server rules checkout and order history rest on: redeem within the balance, refund once, cancel only new orders. */
public class StubServerRulesTest {

    static final String CARD = "{\"MobileNumber\":\"0500000001\",\"CardPIN\":\"1234\",\"CardNo\":\"1190000000000001\"}";
    static final StubServer server = StubServer.start(0, Paths.get("stubs/data"));

    @Test
    public void redeemOverBalanceIsRefusedAndCancelRefundsOnce() throws Exception {
        String redeem = "{\"BranchID\":\"0\",\"Price\":\"%s\",\"Customer\":" + CARD + "}";
        assertEquals("51", call("loyalty/api/v4/Transactions/Redeem", String.format(redeem, "100.5")).get("transactionStatus"));
        Map<String, Object> redeemed = call("loyalty/api/v4/Transactions/Redeem", String.format(redeem, "30"));
        assertEquals(700, (int) server.pointsOf("0500000001"));
        String cancel = "{\"InvoiceNumber\":\"" + redeemed.get("invoiceNo") + "\"}";
        assertEquals("00", call("loyalty/api/v4/Transactions/Cancel", cancel).get("transactionStatus"));
        assertEquals("94", call("loyalty/api/v4/Transactions/Cancel", cancel).get("transactionStatus"));
        assertEquals(1000, (int) server.pointsOf("0500000001"));
    }

    @Test
    public void onlyNewOrdersCanBeCancelled() throws Exception {
        String order = "{\"brandID\":\"12163\",\"orderType\":0,\"orderNetPrice\":\"19\",\"customer\":{\"customerMobile\":\"0500000001\"},"
                + "\"products\":[{\"ProductID\":\"p102\",\"Quantity\":\"1\"}]}";
        String id = (String) call("api/v2?opname=neworder", order).get("Value");
        server.setOrderStatus(id, "2");
        String cancel = "{\"orderID\":\"" + id + "\",\"customerMobile\":\"0500000001\"}";
        assertEquals("Only new orders can be cancelled", call("api/v2?opname=cancelorder", cancel).get("Value"));
        server.setOrderStatus(id, "1");
        assertEquals("Done", call("api/v2?opname=cancelorder", cancel).get("Response"));
        assertEquals("5", server.orderStatus(id));
    }

    Map<String, Object> call(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("mms_secretkey", path.startsWith("api") ? "majd-secret-v2" : "majd-secret-v4");
        c.setRequestProperty("mms_merchant", "majd-merchant");
        c.setRequestProperty("Authorization", "Bearer majd-loyalty-auth");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes("UTF-8"));
        }
        return StubServer.asMap(StubServer.parseJson(new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A").next()));
    }
}
