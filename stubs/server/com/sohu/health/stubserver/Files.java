/*
 * Replacement server (stubs/): uploaded files (AVFile) and served images.
 * Written for this project from the app's callers; not the backend's code.
 *
 * A file is kept under an id taken from its content (the same bytes give the same id), so an image the app uploads
 * twice gets the same URL. URLs have the form root()+"/files/<id>.<ext>": the app takes the id between the last "/"
 * and the last "." (FileUtil.getIdFormPathOrUrl).
 *
 *   GET  /files/{name}                  the stored bytes; with ?thumb=WxH a PNG scaled to fit inside W x H
 *                                       (&crop=1: scaled to fill W x H and cut to it); images smaller than the
 *                                       box, and files that are not images, are served as stored.
 *                                       An unknown name answers HTTP 500, so no downloader keeps it as a file.
 *   POST /sdk/files?name=<file name>    the AVFile stand-in's upload: the body is the file (or a multipart part
 *                                       "file"); answers {"code":0,"data":{"url":..., "object_id":<id>}}.
 */
package com.sohu.health.stubserver;

import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

public final class Files {

    private static final Pattern THUMB = Pattern.compile("(\\d+)x(\\d+)");

    private final ReplacementServer server;
    /** "<id>.<ext>" -> bytes */
    private final Map<String, byte[]> stored = new HashMap<>();

    Files(ReplacementServer server) {
        this.server = server;
        server.route("GET", "/files/{name}", this::serveFile);
        server.route("POST", "/sdk/files", this::upload);
    }

    /** Keeps data and returns the URL it is served at, ending in /<id>.<ext>. */
    public String store(byte[] data, String ext) {
        String clean = ext == null ? "" : ext.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        String name = idOf(data) + "." + (clean.isEmpty() ? "bin" : clean);
        synchronized (stored) {
            stored.put(name, data.clone());
        }
        return server.root() + "/files/" + name;
    }

    /** For tests: the bytes stored under a URL (or file name) this class gave out, or null. */
    public byte[] read(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        synchronized (stored) {
            byte[] data = stored.get(name);
            return data == null ? null : data.clone();
        }
    }

    /** A PNG of size x size pixels holding one filled circle of the colour rgb (0xRRGGBB) on transparency. */
    public static byte[] circlePng(int size, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            double r = size / 2.0;
            for (int y = 0; y < size; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < size; x++) {
                    double dx = x + 0.5 - r;
                    double dy = y + 0.5 - r;
                    boolean inside = dx * dx + dy * dy <= r * r;
                    raw.write((rgb >> 16) & 0xff);
                    raw.write((rgb >> 8) & 0xff);
                    raw.write(rgb & 0xff);
                    raw.write(inside ? 0xff : 0);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                compressed.write(buffer, 0, deflater.deflate(buffer));
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, size);
            writeInt(header, size);
            header.write(new byte[]{8, 6, 0, 0, 0}); // 8 bits, RGBA
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", compressed.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object serveFile(Request request) throws Exception {
        String name = request.pathParam("name");
        byte[] data;
        synchronized (stored) {
            data = stored.get(name);
        }
        if (data == null) {
            throw new FileNotFoundException("no file " + name);
        }
        String thumb = request.query("thumb");
        if (thumb != null) {
            Matcher m = THUMB.matcher(thumb);
            if (m.matches()) {
                return thumbnail(data, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        "1".equals(request.query("crop")));
            }
        }
        return data;
    }

    private Object upload(Request request) {
        String name = request.query("name");
        byte[] data = request.body();
        Request.FilePart part = request.file("file");
        if (part != null) {
            data = part.bytes;
            if (name == null) {
                name = part.fileName;
            }
        }
        if (data == null || data.length == 0) {
            return ReplacementServer.error(80005, "参数丢失");
        }
        String ext = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "bin";
        String url = store(data, ext);
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("object_id", url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.')));
        return ReplacementServer.ok(o);
    }

    /** The image scaled into (or, with crop, to fill and cut to) w x h, as PNG; the data itself when it is no
     *  image or already fits. */
    private static byte[] thumbnail(byte[] data, int w, int h, boolean crop) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null || w <= 0 || h <= 0 || (image.getWidth() <= w && image.getHeight() <= h)) {
                return data;
            }
            double fit = Math.min((double) w / image.getWidth(), (double) h / image.getHeight());
            double fill = Math.max((double) w / image.getWidth(), (double) h / image.getHeight());
            double scale = crop ? fill : fit;
            int sw = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int sh = Math.max(1, (int) Math.round(image.getHeight() * scale));
            int outW = crop ? w : sw;
            int outH = crop ? h : sh;
            BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, (outW - sw) / 2, (outH - sh) / 2, sw, sh, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "png", bytes);
            return bytes.toByteArray();
        } catch (Throwable e) {
            return data;
        }
    }

    private static String idOf(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws java.io.IOException {
        writeInt(png, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }
}
