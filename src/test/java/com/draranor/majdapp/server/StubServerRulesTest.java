package com.draranor.majdapp.server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The server rules that checkout and order history rest on but that no screen shows on its own:
 * points cannot be redeemed over the balance and a cancelled redeem is refunded once; only new orders can
 * be cancelled; a declined online payment cannot be used to place an order; calls without the app's keys
 * are refused.
 */
public class StubServerRulesTest {

    private static final String MOBILE = "0500000001"; // seeded member: PIN 1234, 1000 points = 100 SAR
    private static final String CARD = "{\"MobileNumber\":\"0500000001\",\"CardPIN\":\"1234\",\"CardNo\":\"1190000000000001\"}";

    private StubServer server;
    private String base;

    @Before
    public void start() {
        server = StubServer.start(0, Paths.get("stubs/data"));
        base = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void redeemOverBalanceIsRefusedAndCancelRefundsOnce() throws Exception {
        Map<String, Object> refused = loyalty("POST", "Transactions/Redeem", "{\"BranchID\":\"0\",\"Price\":\"100.5\",\"Customer\":" + CARD + "}");
        assertEquals("51", refused.get("transactionStatus"));
        assertEquals(Integer.valueOf(1000), server.pointsOf(MOBILE));

        Map<String, Object> redeemed = loyalty("POST", "Transactions/Redeem", "{\"BranchID\":\"0\",\"Price\":\"30\",\"Customer\":" + CARD + "}");
        assertEquals("00", redeemed.get("transactionStatus"));
        assertEquals(30.0, ((Number) redeemed.get("amount")).doubleValue(), 0.001);
        assertEquals(Integer.valueOf(700), server.pointsOf(MOBILE));
        Map<String, Object> balance = loyalty("POST", "Transactions/Balance", CARD);
        assertEquals(70.0, ((Number) StubServer.asMap(balance.get("accountStatment")).get("cashEquivalent")).doubleValue(), 0.001);

        String cancel = "{\"InvoiceNumber\":\"" + redeemed.get("invoiceNo") + "\",\"BranchID\":\"0\",\"EmployeeID\":\"0\",\"Price\":\"30\"}";
        assertEquals("00", loyalty("DELETE", "Transactions/Cancel", cancel).get("transactionStatus"));
        assertEquals(Integer.valueOf(1000), server.pointsOf(MOBILE));
        assertNotEquals("00", loyalty("DELETE", "Transactions/Cancel", cancel).get("transactionStatus"));
        assertEquals(Integer.valueOf(1000), server.pointsOf(MOBILE));
    }

    @Test
    public void onlyNewOrdersCanBeCancelled() throws Exception {
        String first = (String) ordering("neworder", order("{\"PaymentID\":5}")).get("Value");
        String second = (String) ordering("neworder", order("{\"PaymentID\":5}")).get("Value");
        assertEquals("1", server.orderStatus(first));

        server.setOrderStatus(first, "2");
        Map<String, Object> refused = ordering("cancelorder", "{\"orderID\":\"" + first + "\",\"customerMobile\":\"" + MOBILE + "\"}");
        assertEquals("Failed", refused.get("Response"));
        assertEquals("2", server.orderStatus(first));

        Map<String, Object> done = ordering("cancelorder", "{\"orderID\":\"" + second + "\",\"customerMobile\":\"" + MOBILE + "\",\"reason\":\"Too late\"}");
        assertEquals("Done", done.get("Response"));
        assertEquals("5", server.orderStatus(second));
        assertEquals("Too late", server.order(second).get("reason"));
        assertEquals("Failed", ordering("cancelorder", "{\"orderID\":\"" + second + "\",\"customerMobile\":\"" + MOBILE + "\"}").get("Response"));
    }

    @Test
    public void declinedPaymentCannotPlaceAnOrder() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "payment?amount=37.95&desc=" + MOBILE
                + "&callback=" + java.net.URLEncoder.encode(base + "payment/callback", "UTF-8")).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        assertTrue(location, location.startsWith(base + "payment/callback?"));
        String query = location.substring(location.indexOf('?') + 1);
        String id = null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("id")) id = URLDecoder.decode(kv[1], "UTF-8");
            if (kv[0].equals("status")) assertNotEquals("paid", kv[1]);
            if (kv[0].equals("amount")) assertEquals("3795", kv[1]);
        }

        Map<String, Object> answer = ordering("neworder",
                order("{\"PaymentID\":6,\"PaymentStatus\":\"100\",\"PaymentCode\":3,\"PaymentReferenceID\":\"" + id + "\"}"));
        assertEquals("Failed", answer.get("Response"));
        assertTrue(server.orderIds().isEmpty());
    }

    @Test
    public void callsWithoutTheAppKeysAreRefused() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "api/v2?opname=getorderbrands").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("mms_secretkey", "wrong");
        c.setRequestProperty("mms_merchant", "majd-merchant");
        assertEquals(401, c.getResponseCode());
    }

    private static String order(String payment) {
        return "{\"programID\":\"119\",\"brandID\":\"12163\",\"orderType\":1,\"orderNetPrice\":\"37.95\",\"orderDuePrice\":\"37.95\","
                + "\"customer\":{\"customerID\":\"100001\",\"customerMobile\":\"" + MOBILE + "\",\"customerAddress\":{\"branchAddress\":\"1\"}},"
                + "\"brandObject\":{\"brandID\":\"12163\",\"branchObject\":{\"branchID\":\"501\"}},"
                + "\"orderpayment\":[" + payment + "],"
                + "\"products\":[{\"ProductID\":\"p102\",\"Name\":\"Labneh Plate\",\"Quantity\":\"1\",\"Price\":\"19\",\"NetPrice\":\"19\",\"Note\":\"-\"}]}";
    }

    private Map<String, Object> ordering(String opname, String body) throws Exception {
        return call("POST", base + "api/v2?opname=" + opname, body, new String[]{"mms_secretkey", "majd-secret-v2", "mms_merchant", "majd-merchant"});
    }

    private Map<String, Object> loyalty(String method, String path, String body) throws Exception {
        return call(method, base + "loyalty/api/v4/" + path, body, new String[]{"mms_secretkey", "majd-secret-v4",
                "Authorization", "Bearer majd-loyalty-auth", "mms_merchant", "majd-merchant"});
    }

    private static Map<String, Object> call(String method, String url, String body, String[] headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return StubServer.asMap(StubServer.parseJson(new String(out.toByteArray(), StandardCharsets.UTF_8)));
    }
}
