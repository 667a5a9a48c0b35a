// Stand-in for the app's web app pages (getWebAppUrl(): privacy, terms, mobile FAQ, password reset and
// the category / weather images), served by EdoStubServer: plain HTML and solid-colour PNG placeholders.
package com.sytevia.stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class EdoStubPages {
    static final String PRIVACY = "This test server keeps the data the app sends it (account, settings, cards, contacts)"
            + " in memory only, uses it only to answer the app, and forgets it when it stops.";
    static final String TERMS = "This test server stands in for the app's service. It comes with no warranty;"
            + " use it only for development and tests.";

    private EdoStubPages() {
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1><p>" + body + "</p></body></html>";
    }

    static String faq(String type, String isPremium, String appVersion) {
        String plan = "1".equals(isPremium) ? "Premium" : "2".equals(isPremium) ? "Business" : "Free";
        return page("FAQ", "Questions and answers for the " + esc(type) + " app " + esc(appVersion) + " (" + plan + " plan).</p>"
                + "<h2>How do I connect an account?</h2><p>Open Settings, then Linked Accounts, and pick the account.</p>"
                + "<h2>How do I restore contacts?</h2><p>Open Settings, then Contacts Backup, select the contacts and tap Restore.");
    }

    static String resetForm(String message) {
        return page("Reset password", (message == null ? "" : esc(message) + "</p><p>")
                + "<form method=\"post\" action=\"\">"
                + "<label>Email <input type=\"email\" name=\"userName\"></label><br>"
                + "<label>New password <input type=\"password\" name=\"password\"></label><br>"
                + "<input type=\"submit\" value=\"Reset\"></form>");
    }

    /** A 64x64 PNG of one colour picked from the image's path. */
    static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
