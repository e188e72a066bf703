package biz.brarorex.pcng.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** A browser's session with a started server: cookies kept, the pages' forms read and posted to /app as the browser does. */
public final class WebSession {

    public final String base;
    public final HttpClient client;
    private String userAgent;
    private boolean okOnly;

    /** A session that does not follow redirects. */
    public WebSession(int port) {
        this(port, false);
    }

    public WebSession(int port, boolean followRedirects) {
        base = "http://localhost:" + port;
        client = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(followRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER).build();
    }

    /** Sends this User-Agent with every request. */
    public WebSession agent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /** Every answer of this session must have status 200. */
    public WebSession okOnly() {
        okOnly = true;
        return this;
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        if (userAgent != null) {
            request.setHeader("User-Agent", userAgent);
        }
        HttpResponse<String> answer = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return okOnly ? ok(answer) : answer;
    }

    /** GET of the path (its HTML-escaped ampersands as a browser reads them). */
    public HttpResponse<String> open(String path) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create(base + path.replace("&amp;", "&"))).GET());
    }

    public String get(String path) throws IOException, InterruptedException {
        return open(path).body();
    }

    /** A request to /app from a page of this server (same-origin headers). */
    public HttpRequest.Builder toApp() {
        return HttpRequest.newBuilder(URI.create(base + "/app")).header("Origin", base).header("Referer", base + "/app");
    }

    /** Posts the form to /app as the browser on this page does, plus the given headers. */
    public HttpResponse<String> post(Map<String, String> form, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = toApp().header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(encode(form)));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return send(request);
    }

    /** Posts the form to /app with one more field (as a press of that button does); the page that answers. */
    public String submit(Map<String, String> form, String... button) throws IOException, InterruptedException {
        if (button.length == 2) {
            form.put(button[0], button[1]);
        }
        return post(form).body();
    }

    /** Presses the button of the page's form that holds it, with the given fields changed, posted as the browser does (multipart,
     *  every upload field, the named upload holding the image as logo.png); the page that answers. */
    public String submitMultipart(String page, Map<String, String> changes, String button, String label, String upload, byte[] image)
            throws IOException, InterruptedException {
        Map<String, String> form = form(page, button);
        form.replaceAll((field, value) -> value.replace("&quot;", "\""));
        form.putAll(changes);
        form.put(button, label);
        String boundary = "----b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        form.forEach((field, value) -> body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8)));
        Matcher file = Pattern.compile("<input type=\"file\" name=\"([^\"]+)\"").matcher(page);
        while (file.find()) {
            boolean chosen = file.group(1).equals(upload);
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.group(1) + "\"; filename=\""
                    + (chosen ? "logo.png" : "") + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.writeBytes(chosen ? image : new byte[0]);
            body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(toApp().header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
    }

    /** Fills in and posts the login form of the page at the path (first choosing the password login where single sign-on is offered). */
    public HttpResponse<String> logIn(String where, String user, String password) throws IOException, InterruptedException {
        String page = get(where);
        Matcher passwordLogin = Pattern.compile("href=\"([^\"]*Home/\\$DirectLink[^\"]*)\">Log in with username and password<").matcher(page);
        if (passwordLogin.find()) {
            page = get(passwordLogin.group(1));
        }
        return post(loginForm(page, user, password));
    }

    /** Logs in at /app as the built-in administrator; where the server sends the browser next. */
    public String logInAsAdmin(String password) throws IOException, InterruptedException {
        HttpResponse<String> login = logIn("/app", "admin", password);
        assertEquals(302, login.statusCode(), login.body());
        return login.headers().firstValue("Location").orElseThrow();
    }

    /** The login page's fields, filled in with the user's name and password. */
    public static Map<String, String> loginForm(String loginPage, String user, String password) {
        Map<String, String> form = fields(loginPage);
        form.putAll(Map.of("javaScriptEnabledField", "T", "inputUsername", user, "inputPassword", password,
                "inputLanguage", "en", "loginSubmit", "Log in"));
        return form;
    }

    /** Goes through the setup wizard at /app with its defaults and the given fields: Skip where offered, else Finish, else Next. */
    public void runSetupWizard(String... fields) throws IOException, InterruptedException {
        String page = get("/app");
        for (int step = 0; step < 8 && !page.contains("<!-- Page: SetupCompleted -->"); step++) {
            Matcher service = Pattern.compile("name=\"service\" value=\"(direct/1/Setup\\w+/[^\"]*)\"").matcher(page);
            assertTrue(service.find(), page);
            Map<String, String> form = form(page, service.group(1));
            for (int i = 0; i < fields.length; i += 2) {
                form.put(fields[i], fields[i + 1]);
            }
            page = submit(form, page.contains("name=\"skipSubmit\"") ? "skipSubmit"
                    : page.contains("name=\"finishSubmit\"") ? "finishSubmit" : "nextSubmit", "Next");
        }
        assertTrue(page.contains("<!-- Page: SetupCompleted -->"), page);
    }

    /** Creates a device on the Create device page (type, then name, host 127.0.0.1 and the given fields); the page that answers. */
    public String createDevicePage(String type, String name, String... extra) throws IOException, InterruptedException {
        String page = get("/app?service=page/DeviceCreate");
        Matcher option = Pattern.compile("<option value=\"(\\d+)\"[^>]*>" + Pattern.quote(type) + "</option>").matcher(page);
        assertTrue(option.find(), page);
        Map<String, String> form = fields(page);
        form.put("inputDeviceType", option.group(1));
        page = post(form).body();

        form = fields(page);
        form.put("inputDeviceType", option.group(1));
        form.put("inputDeviceName", name);
        form.put("inputDeviceHostName", "127.0.0.1");
        for (int i = 0; i < extra.length; i += 2) {
            form.put(extra[i], extra[i + 1]);
        }
        form.put(button(page, "Create device"), "Create device");
        return post(form).body();
    }

    /** The id of the device of that name in the admin's device list. */
    public long deviceId(String name) throws IOException, InterruptedException {
        String list = get("/app?service=page/DeviceList");
        Matcher link = Pattern.compile("sp=l(\\d+)\">device\\\\" + name + "<").matcher(list);
        assertTrue(link.find(), list);
        return Long.parseLong(link.group(1));
    }

    /** The answer, which must have status 200. */
    public static HttpResponse<String> ok(HttpResponse<String> answer) {
        assertEquals(200, answer.statusCode(), answer.body());
        return answer;
    }

    public static String encode(Map<String, String> form) {
        return form.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
    }

    /** The fields a browser sends for the first form whose HTML contains the given text, without its buttons. */
    public static Map<String, String> form(String html, String text) {
        Matcher forms = Pattern.compile("(?s)<form[^>]*>.*?</form>").matcher(html);
        while (forms.find()) {
            if (forms.group().contains(text)) {
                return fields(forms.group());
            }
        }
        throw new AssertionError("no form " + text + " in " + html);
    }

    /**
     * The fields a browser sends for the inputs in the HTML, without its buttons: hidden, text and password inputs,
     * ticked check boxes and chosen radios, the selected option of each select (else its first) and text areas.
     */
    public static Map<String, String> fields(String html) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = Pattern.compile("<input type=\"(hidden|text|password|checkbox|radio)\" name=\"([^\"]+)\"([^>]*)>").matcher(html);
        while (input.find()) {
            Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(input.group(3));
            String text = value.find() ? value.group(1).replace("&amp;", "&") : null;
            if (input.group(1).matches("checkbox|radio")) {
                if (input.group(3).contains("checked")) {
                    fields.put(input.group(2), text == null ? "on" : text);
                }
            } else {
                fields.put(input.group(2), text == null ? "" : text);
            }
        }
        Matcher select = Pattern.compile("(?s)<select name=\"([^\"]+)\"[^>]*>(.*?)</select>").matcher(html);
        while (select.find()) {
            Matcher option = Pattern.compile("<option value=\"([^\"]*)\"( selected)?").matcher(select.group(2));
            while (option.find()) {
                if (option.group(2) != null || !fields.containsKey(select.group(1))) {
                    fields.put(select.group(1), option.group(1));
                }
            }
        }
        Matcher area = Pattern.compile("(?s)<textarea name=\"([^\"]+)\"[^>]*>(.*?)</textarea>").matcher(html);
        while (area.find()) {
            fields.put(area.group(1), area.group(2));
        }
        return fields;
    }

    /** The name of the submit button with the given label. */
    public static String button(String html, String label) {
        Matcher submit = Pattern.compile("<input type=\"submit\" name=\"([^\"]+)\"[^>]*value=\"" + Pattern.quote(label) + "\"").matcher(html);
        assertTrue(submit.find(), label);
        return submit.group(1);
    }
}
