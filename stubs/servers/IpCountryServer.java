// Replaces the IP-country service that util.CountryChecker calls (https://ipwho.is/, out of reach
// here): on 127.0.0.1, it answers {"success":true,"country_code":"GB"} for the caller's address
// from a CIDR-to-country table file, one "<address>/<prefix bits> <ISO code>" a line, read at each
// request, and {"success":false} when no line holds the address. The code asks it when the system
// property ip.country.url is its address (LocalServer.url(server, "/")).
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;

public final class IpCountryServer {
    private IpCountryServer() {}

    public static HttpServer start(Path table, int port) throws IOException {
        return LocalServer.start(port, caller -> {
            for (String[] row : LocalServer.rows(table)) {
                if (contains(row[0], caller)) return "{\"success\":true,\"country_code\":\"" + row[1] + "\"}";
            }
            return "{\"success\":false}";
        });
    }

    private static boolean contains(String cidr, InetAddress address) throws IOException {
        String[] parts = cidr.split("/");
        byte[] network = InetAddress.getByName(parts[0]).getAddress();
        byte[] bytes = address.getAddress();
        if (network.length != bytes.length) return false;
        int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : network.length * 8;
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((network[i / 8] & mask) != (bytes[i / 8] & mask)) return false;
        }
        return true;
    }

    /** java -cp target/classes servers.IpCountryServer TABLE [PORT]: prints the setting to pass. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("-Dip.country.url=" + LocalServer.url(server, "/"));
    }
}
