// Replaces the exchange-rate service that ads.utils.GARevenueReporter calls
// (https://open.er-api.com/v6/latest/USD, out of reach here): on 127.0.0.1, it answers
// {"rates":{"EUR":0.8,...}} from a rates file, one "<ISO code> <units per 1 USD>" a line, read at
// each request. The code asks it when the system property fx.rates.url is its address
// (LocalServer.url(server, "/v6/latest/USD")).
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.StringJoiner;

public final class ExchangeRateServer {
    private ExchangeRateServer() {}

    public static HttpServer start(Path rates, int port) throws IOException {
        return LocalServer.start(port, caller -> {
            StringJoiner json = new StringJoiner(",", "{\"rates\":{", "}}");
            for (String[] row : LocalServer.rows(rates)) {
                json.add("\"" + row[0] + "\":" + Double.parseDouble(row[1]));
            }
            return json.toString();
        });
    }

    /** java -cp target/classes servers.ExchangeRateServer RATES [PORT]: prints the setting to pass. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("-Dfx.rates.url=" + LocalServer.url(server, "/v6/latest/USD"));
    }
}
