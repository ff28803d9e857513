// Stand-in for the app's web service (http://rates-service.example/), which can't be had here.
// JDK only. Every answer is computed at each request from the files of a data folder:
//   rates.csv    interval,main,sub,time,rate,yesterday_rate   (interval: last, day, twohours or month)
//   ads.csv      url,mobile_img,tablet_img                    (image files in the folder)
//   version.csv  version,file                                  (an update package in the folder)
// Run: java stubs/host/stub/RatesService.java PORT FOLDER   (PORT 0 takes a free one)
// The app reaches it through the JVM's http.proxyHost/http.proxyPort set to its loopback port.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RatesService {
  static final String[] SUBS = { "currency_d", "currency_e", "currency_h", "currency_p", "coin_f", "coin_e",
      "coin_h", "coin_q", "coin_g", "gold_o", "gold_18", "gold_20", "gold_21", "gold_22" };

  private final HttpServer server;
  private final File folder;
  /** Each device registration received, as its form fields. */
  public final List<Map<String, String>> devices = new ArrayList<>();
  /** The path of each request served, in order. */
  public final List<String> served = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    RatesService service = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("listening on " + service.port() + ", data from " + args[1]);
  }

  public static RatesService start(int port, File folder) throws IOException {
    return new RatesService(port, folder);
  }

  private RatesService(int port, File folder) throws IOException {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::serve);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void serve(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String[] parts = path.split("/");
    int status = 200;
    byte[] body;
    String type = "application/json";
    try {
      if (path.startsWith("/webservice/lastmain/") && parts.length == 5) {
        body = json(lastRows(parts[3])).getBytes(StandardCharsets.UTF_8);
      } else if (path.equals("/webservice/rate/json")) {
        body = json(allRows()).getBytes(StandardCharsets.UTF_8);
      } else if (path.equals("/webservice/ads")) {
        body = ads().getBytes(StandardCharsets.UTF_8);
      } else if (path.equals("/webservice/lastVersion")) {
        body = lastVersion().getBytes(StandardCharsets.UTF_8);
      } else if (path.equals("/webservice/device")) {
        body = device(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
      } else if (path.startsWith("/files/") && new File(folder, parts[2]).isFile()) {
        body = Files.readAllBytes(new File(folder, parts[2]).toPath());
        type = "application/octet-stream";
      } else {
        status = 404;
        body = "{\"error\":{\"code\":404,\"message\":\"not found\"}}".getBytes(StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      status = 500;
      body = ("{\"error\":{\"code\":500,\"message\":" + quote(String.valueOf(e.getMessage())) + "}}").getBytes(StandardCharsets.UTF_8);
    }
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " (" + body.length + " bytes)");
    synchronized (served) {
      served.add(path);
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private List<String[]> csv(String name) throws IOException {
    List<String[]> rows = new ArrayList<>();
    File file = new File(folder, name);
    if (!file.isFile()) return rows;
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    for (String line : lines.subList(1, lines.size())) {
      if (!line.isBlank()) rows.add(line.split(",", -1));
    }
    return rows;
  }

  /** The "last" rows of one main, or of every main for "all", as a JSON array. */
  private String lastRows(String main) throws IOException {
    StringBuilder data = new StringBuilder();
    for (String[] r : csv("rates.csv")) {
      if (r[0].equals("last") && (main.equals("all") || r[1].equals(main))) data.append(data.length() == 0 ? "" : ",").append(row(r));
    }
    return "[" + data + "]";
  }

  /** twohours, month and day, each holding every sub's rows. */
  private String allRows() throws IOException {
    List<String[]> rows = csv("rates.csv");
    StringBuilder data = new StringBuilder("{");
    for (String interval : new String[] { "twohours", "month", "day" }) {
      data.append(data.length() == 1 ? "" : ",").append(quote(interval)).append(":{");
      for (int s = 0; s < SUBS.length; s++) {
        StringBuilder list = new StringBuilder();
        for (String[] r : rows) {
          if (r[0].equals(interval) && r[2].equals(SUBS[s])) list.append(list.length() == 0 ? "" : ",").append(row(r));
        }
        data.append(s == 0 ? "" : ",").append(quote(SUBS[s])).append(":[").append(list).append("]");
      }
      data.append("}");
    }
    return data.append("}").toString();
  }

  private static String row(String[] r) {
    return "{\"main\":" + quote(r[1]) + ",\"sub\":" + quote(r[2]) + ",\"time\":" + quote(r[3])
        + ",\"rate\":" + Double.parseDouble(r[4]) + ",\"yesterday_rate\":" + Double.parseDouble(r[5]) + "}";
  }

  /** The two times and the data, or an error when the folder holds no rates. */
  private String json(String data) {
    File rates = new File(folder, "rates.csv");
    if (!rates.isFile()) return "{\"error\":{\"code\":1,\"message\":\"no rates\"}}";
    return "{\"lastUpdateTime\":" + rates.lastModified() + ",\"serverTime\":" + System.currentTimeMillis() + ",\"data\":" + data + "}";
  }

  private String ads() throws IOException {
    StringBuilder result = new StringBuilder();
    for (String[] ad : csv("ads.csv")) {
      result.append(result.length() == 0 ? "" : ",").append("{\"url\":").append(quote(ad[0]))
          .append(",\"mobile_img\":").append(quote(fileUrl(ad[1]))).append(",\"tablet_img\":").append(quote(fileUrl(ad[2]))).append("}");
    }
    return "{\"result\":[" + result + "]}";
  }

  private String lastVersion() throws Exception {
    List<String[]> version = csv("version.csv");
    if (version.isEmpty()) return "{\"error\":{\"code\":2,\"message\":\"no version\"}}";
    byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(folder, version.get(0)[1]).toPath()));
    StringBuilder hex = new StringBuilder();
    for (byte b : md5) hex.append(String.format("%02x", b));
    return "{\"result\":{\"version\":" + quote(version.get(0)[0]) + ",\"url\":" + quote(fileUrl(version.get(0)[1]))
        + ",\"md5\":" + quote(hex.toString()) + "}}";
  }

  private String device(String form) {
    Map<String, String> facts = new LinkedHashMap<>();
    for (String pair : form.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) facts.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    synchronized (devices) {
      devices.add(facts);
    }
    System.out.println("device registered: " + facts);
    return "{\"result\":\"registered\",\"fields\":" + facts.size() + "}";
  }

  /** Files are served at the stand-in's own loopback address, which every client reaches without a proxy. */
  private String fileUrl(String name) {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/files/" + name;
  }

  private static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
