// Stand-in for the Web Print server, a separate program that renders uploaded documents and prints
// them on the chosen queue (a renderer, not rebuilt). It writes the status and activity files the
// application server reads from its hot folder, takes each new job there (<uid>.metadata and
// <uid>.data) and hands a PDF on as the print job the server expects: printprovider.processPrintJob
// with the job's print-as name, its pages and paper size read with PDFBox, as a print provider
// reports a job on that queue; while the server holds it the job is asked about again. Only PDF is
// offered; conversion-only jobs are answered with an error.

package biz.brarorex.pcng.webprint;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.xmlrpc.XmlRpcClient;

/** usage: WebPrintServerStandIn HOT_FOLDER SERVER_URL (e.g. target/home/data/web-print-hot-folder http://localhost:9191) */
public class WebPrintServerStandIn {

  private static final String NAME = "web-print-stand-in";
  private static final long STARTED = System.currentTimeMillis();

  private final File hotFolder;
  private final XmlRpcClient provider;
  private final String machine;
  /** Jobs the server holds, by UID: the processPrintJob arguments to ask with again. */
  private final Map<String, Vector<Object>> held = new LinkedHashMap<>();

  public WebPrintServerStandIn(File hotFolder, String serverUrl) throws IOException {
    this.hotFolder = hotFolder;
    this.provider = new XmlRpcClient(serverUrl + "/rpc/providers/xmlrpc");
    this.machine = InetAddress.getLocalHost().getHostName();
    hotFolder.mkdirs();
    write(new File(hotFolder, NAME + ".web-print-server.status"), "server.started=" + STARTED, "server.version=1.0",
        "server.capability=1", "server.machine=" + machine, "server.status=OK", "handler.application/pdf=OK",
        "pdf.usesacrobat=false");
  }

  /** One pass: the activity file, new jobs, and the held jobs asked about again. */
  public void poll() throws IOException {
    write(new File(hotFolder, NAME + ".web-print-server.activity"), "last-activity=" + System.currentTimeMillis(),
        "status=STATUS-RAW " + held.size() + " job(s) held");
    File[] metadata = hotFolder.listFiles((dir, name) -> name.endsWith(".metadata"));
    for (File m : metadata == null ? new File[0] : metadata) {
      String uid = m.getName().substring(0, m.getName().length() - ".metadata".length());
      List<String> lines = Files.readAllLines(m.toPath(), StandardCharsets.UTF_8);
      if (!lines.isEmpty() && lines.getLast().equals("#END") && new File(hotFolder, uid + ".lock").createNewFile()) {
        take(uid, lines);
      }
    }
    for (String uid : new ArrayList<>(held.keySet())) {
      if (!ask(held.get(uid)).startsWith("HOLD")) {
        held.remove(uid);
      }
    }
  }

  private void take(String uid, List<String> lines) throws IOException {
    Properties meta = new Properties();
    for (String line : lines) {
      int eq = line.indexOf('=');
      if (eq > 0) {
        meta.setProperty(line.substring(0, eq), line.substring(eq + 1));
      }
    }
    File status = new File(hotFolder, uid + ".status");
    String mime = meta.getProperty("mime-type");
    if ("1".equals(meta.getProperty("convert-pdf")) || !("pdf".equals(mime) || "application/pdf".equals(mime))) {
      write(status, "ERROR-RAW This Web Print server only prints PDF documents.");
      return;
    }
    write(status, "STATUS-RAW Rendering");
    Vector<Object> job = new Vector<>();
    try (PDDocument pdf = Loader.loadPDF(new File(hotFolder, uid + ".data"))) {
      PDRectangle size = pdf.getNumberOfPages() > 0 ? pdf.getPage(0).getMediaBox() : PDRectangle.A4;
      int widthMM = Math.round(size.getWidth() * 25.4f / 72);
      int heightMM = Math.round(size.getHeight() * 25.4f / 72);
      job.add(new Date());
      job.add(meta.getProperty("server"));
      job.add(meta.getProperty("printer"));
      job.add(machine);
      job.add("wp-" + uid);
      job.add("PDF");
      job.add(meta.getProperty("print-as-name"));
      job.add(System.getProperty("user.name"));
      job.add(pdf.getNumberOfPages());
      job.add(Integer.parseInt(meta.getProperty("copies", "1")));
      job.add(Boolean.FALSE);
      job.add(Boolean.FALSE);
      job.add(Math.abs(widthMM - 210) <= 2 && Math.abs(heightMM - 297) <= 2 ? "A4"
          : Math.abs(widthMM - 216) <= 2 && Math.abs(heightMM - 279) <= 2 ? "Letter" : widthMM + "x" + heightMM + "mm");
      job.add(widthMM);
      job.add(heightMM);
      job.add((int) (new File(hotFolder, uid + ".data").length() / 1024));
      job.add(Boolean.FALSE);
      job.add(0);
    } catch (IOException e) {
      write(status, "ERROR-RAW The document could not be read: " + e.getMessage());
      return;
    }
    String answer = ask(job);
    write(status, "STATUS-RAW Rendering", "STATUS-RAW Sent to " + meta.getProperty("printer") + ": " + answer);
    if (answer.startsWith("HOLD")) {
      held.put(uid, job);
    }
  }

  private String ask(Vector<Object> job) {
    try {
      return String.valueOf(provider.execute("printprovider.processPrintJob", job));
    } catch (Exception e) {
      System.err.println("processPrintJob failed: " + e);
      return "ERROR " + e.getMessage();
    }
  }

  /** Writes the lines and the end marker the server's readers wait for. */
  private static void write(File file, String... lines) throws IOException {
    File tmp = new File(file.getPath() + ".tmp");
    Files.writeString(tmp.toPath(), String.join(System.lineSeparator(), lines) + System.lineSeparator() + "#END",
        StandardCharsets.UTF_8);
    Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: WebPrintServerStandIn HOT_FOLDER SERVER_URL");
      System.exit(1);
    }
    WebPrintServerStandIn server = new WebPrintServerStandIn(new File(args[0]), args[1]);
    System.out.println("Web Print server stand-in on " + args[0] + ", reporting to " + args[1]);
    while (true) {
      server.poll();
      Thread.sleep(2000);
    }
  }
}
