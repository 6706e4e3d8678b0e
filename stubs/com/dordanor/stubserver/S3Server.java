// Stand-in for Amazon S3, the storage behind Cloud/CloudUploader's AmazonS3Client and TransferUtility (a cloud
// service that can't be reached here). A small S3 REST server on 127.0.0.1 that keeps the objects as files in a
// folder, for path-style requests (http://127.0.0.1:<port>/<bucket>/<key>): PUT object (also a copy with
// x-amz-copy-source and aws-chunked signed bodies), GET object (with Range), HEAD object, DELETE object, multipart
// upload (initiate, upload part, complete, abort), PUT/HEAD bucket, and bucket listing (ListObjects v1 and v2, XML).
// Request signatures are not checked. The app reaches it when the system property "dordanor.s3.url" holds the
// URL that start() returns.
package com.dordanor.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local S3 replacement. Start it with {@link #start(int, File)} (or from the command line:
 * {@code S3Server [port] [folder]}) and stop it with {@link #stop()}.
 */
public final class S3Server {
    private static final String XMLNS = "http://s3.amazonaws.com/doc/2006-03-01/";
    private static final String OBJECT_SUFFIX = ".obj";
    private static final String META_SUFFIX = ".meta";
    private static final String UPLOADS = ".uploads";
    private static final int DEFAULT_MAX_KEYS = 1000;

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static File sFolder;
    private static String sUrl;
    private static final Object sLock = new Object();

    private S3Server() {}

    /**
     * Starts the server on 127.0.0.1.
     * @param port the port, or 0 for any free one
     * @param folder where the objects are kept (created if missing)
     * @return the endpoint URL, e.g. "http://127.0.0.1:9000", for the setting "dordanor.s3.url"
     */
    public static synchronized String start(int port, File folder) throws IOException {
        if (sServer != null) throw new IllegalStateException("S3Server is already running at " + sUrl);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Can't create " + folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", S3Server::handle);
        sExecutor = Executors.newCachedThreadPool();
        server.setExecutor(sExecutor);
        server.start();
        sServer = server;
        sFolder = folder;
        sUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return sUrl;
    }

    /** Starts the server on {@code port} with its objects in a new temporary folder. */
    public static String start(int port) throws IOException {
        return start(port, Files.createTempDirectory("s3server").toFile());
    }

    /** Stops the server; the folder and its objects stay. */
    public static synchronized void stop() {
        if (sServer == null) return;
        sServer.stop(0);
        sExecutor.shutdownNow();
        sServer = null;
        sExecutor = null;
        sUrl = null;
    }

    /** The endpoint URL while running, else null. */
    static synchronized String getUrl() {
        return sUrl;
    }

    /** {@code S3Server [port] [folder]}: runs until the process is stopped. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        String url = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println("S3 server at " + url + " (objects in " + sFolder + ")");
    }

    // STORE (also read by ApiServer for share pages and zips)
    //////////////////////////////////////////////////////////

    /** A stored object: its data file and metadata. */
    static final class StoredObject {
        final String bucket;
        final String key;
        final File data;
        final Properties meta;

        StoredObject(String bucket, String key, File data, Properties meta) {
            this.bucket = bucket;
            this.key = key;
            this.data = data;
            this.meta = meta;
        }

        long lastModified() {
            return Long.parseLong(meta.getProperty("LastModified", "0"));
        }

        String etag() {
            return meta.getProperty("ETag", "");
        }
    }

    private static File bucketFolder(String bucket) {
        return new File(sFolder, encodeName(bucket));
    }

    private static String encodeName(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("*", "%2A");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decodeName(String name) {
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static StoredObject find(String bucket, String key) throws IOException {
        File folder = bucketFolder(bucket);
        File data = new File(folder, encodeName(key) + OBJECT_SUFFIX);
        File metaFile = new File(folder, encodeName(key) + META_SUFFIX);
        if (!data.isFile() || !metaFile.isFile()) return null;
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(metaFile)) {
            meta.load(in);
        }
        return new StoredObject(bucket, key, data, meta);
    }

    /** The object with {@code key} in any bucket, or null (while the server runs). */
    static StoredObject findInAnyBucket(String key) throws IOException {
        synchronized (sLock) {
            if (sFolder == null) return null;
            File[] buckets = sFolder.listFiles(File::isDirectory);
            if (buckets == null) return null;
            for (File bucket : buckets) {
                StoredObject object = find(decodeName(bucket.getName()), key);
                if (object != null) return object;
            }
            return null;
        }
    }

    /** The keys of {@code bucket} starting with {@code prefix}, sorted. */
    static List<String> keys(String bucket, String prefix) {
        List<String> keys = new ArrayList<>();
        File[] files = bucketFolder(bucket).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (!name.endsWith(OBJECT_SUFFIX)) continue;
                String key = decodeName(name.substring(0, name.length() - OBJECT_SUFFIX.length()));
                if (key.startsWith(prefix)) keys.add(key);
            }
        }
        keys.sort(null);
        return keys;
    }

    /** Stores {@code tmp}'s bytes as the object (the temp file is moved into place). */
    private static StoredObject store(String bucket, String key, File tmp, String etag, Headers requestHeaders) throws IOException {
        synchronized (sLock) {
            File folder = bucketFolder(bucket);
            // An object written into a bucket that was never created makes the bucket folder here,
            // unlike S3, which answers 404 NoSuchBucket.
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Can't create bucket folder");
            Properties meta = new Properties();
            // S3 keeps times to the second; listing and HEAD then agree
            meta.setProperty("LastModified", Long.toString(System.currentTimeMillis() / 1000 * 1000));
            meta.setProperty("ETag", etag);
            meta.setProperty("Content-Type", header(requestHeaders, "Content-Type", "binary/octet-stream"));
            meta.setProperty("StorageClass", header(requestHeaders, "x-amz-storage-class", "STANDARD"));
            for (Map.Entry<String, List<String>> h : requestHeaders.entrySet()) {
                String name = h.getKey().toLowerCase(Locale.US);
                if (name.startsWith("x-amz-meta-") || name.equals("content-encoding") && !h.getValue().get(0).contains("aws-chunked")
                        || name.equals("content-disposition") || name.equals("cache-control")) {
                    meta.setProperty("h." + name, h.getValue().get(0));
                }
            }
            File data = new File(folder, encodeName(key) + OBJECT_SUFFIX);
            Files.move(tmp.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try (OutputStream out = new FileOutputStream(new File(folder, encodeName(key) + META_SUFFIX))) {
                meta.store(out, null);
            }
            return new StoredObject(bucket, key, data, meta);
        }
    }

    private static boolean delete(String bucket, String key) {
        synchronized (sLock) {
            File folder = bucketFolder(bucket);
            boolean existed = new File(folder, encodeName(key) + OBJECT_SUFFIX).delete();
            new File(folder, encodeName(key) + META_SUFFIX).delete();
            return existed;
        }
    }

    // HTTP
    ///////

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = percentDecode(exchange.getRequestURI().getRawPath());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String trimmed = path.startsWith("/") ? path.substring(1) : path;
            int slash = trimmed.indexOf('/');
            String bucket = slash < 0 ? trimmed : trimmed.substring(0, slash);
            String key = slash < 0 ? "" : trimmed.substring(slash + 1);
            String method = exchange.getRequestMethod();
            // A request with no bucket in the path answers 400 InvalidRequest here, unlike S3,
            // where a GET of "/" lists the buckets.
            if (bucket.isEmpty()) {
                error(exchange, 400, "InvalidRequest", "No bucket in the request", path);
            } else if (key.isEmpty()) {
                handleBucket(exchange, method, bucket, query);
            } else {
                handleObject(exchange, method, bucket, key, query);
            }
        } catch (Exception e) {
            error(exchange, 500, "InternalError", String.valueOf(e.getMessage()), exchange.getRequestURI().getPath());
        } finally {
            exchange.close();
        }
    }

    private static void handleBucket(HttpExchange exchange, String method, String bucket, Map<String, String> query) throws IOException {
        switch (method) {
            case "PUT":
                drain(exchange);
                bucketFolder(bucket).mkdirs();
                exchange.getResponseHeaders().set("Location", "/" + bucket);
                sendEmpty(exchange, 200);
                break;
            case "HEAD":
                sendEmpty(exchange, bucketFolder(bucket).isDirectory() ? 200 : 404);
                break;
            // A GET of a bucket that was never created gives an empty listing here, because keys()
            // returns nothing for a missing folder, unlike S3, which answers 404 NoSuchBucket.
            case "GET":
                if ("2".equals(query.get("list-type"))) {
                    listV2(exchange, bucket, query);
                } else {
                    listV1(exchange, bucket, query);
                }
                break;
            // DELETE of a bucket falls through to 405 here, unlike S3, which deletes an empty
            // bucket.
            default:
                error(exchange, 405, "MethodNotAllowed", "Not supported on a bucket: " + method, "/" + bucket);
        }
    }

    private static void handleObject(HttpExchange exchange, String method, String bucket, String key, Map<String, String> query) throws Exception {
        String resource = "/" + bucket + "/" + key;
        switch (method) {
            case "PUT":
                if (query.containsKey("uploadId")) {
                    // Any part number that parses as an int is accepted here, while S3 allows only
                    // 1 to 10000.
                    uploadPart(exchange, query.get("uploadId"), Integer.parseInt(query.get("partNumber")));
                } else if (exchange.getRequestHeaders().getFirst("x-amz-copy-source") != null) {
                    copy(exchange, bucket, key);
                } else {
                    put(exchange, bucket, key);
                }
                break;
            case "GET":
            case "HEAD":
                get(exchange, bucket, key, method.equals("HEAD"));
                break;
            case "DELETE":
                drain(exchange);
                if (query.containsKey("uploadId")) {
                    // Aborting an upload id that does not exist still answers 204 here, unlike S3,
                    // which answers 404 NoSuchUpload.
                    deleteFolder(uploadFolder(query.get("uploadId")));
                } else {
                    delete(bucket, key);
                }
                sendEmpty(exchange, 204);
                break;
            case "POST":
                if (query.containsKey("uploads")) {
                    initiateUpload(exchange, bucket, key);
                } else if (query.containsKey("uploadId")) {
                    completeUpload(exchange, bucket, key, query.get("uploadId"));
                } else {
                    error(exchange, 400, "InvalidRequest", "Unsupported POST", resource);
                }
                break;
            default:
                error(exchange, 405, "MethodNotAllowed", "Not supported: " + method, resource);
        }
    }

    private static void put(HttpExchange exchange, String bucket, String key) throws IOException {
        File tmp = File.createTempFile("put", ".tmp", sFolder);
        // A Content-MD5 request header is not compared with the body here, unlike S3, which
        // rejects a mismatch with BadDigest.
        String md5 = receiveBody(exchange, tmp);
        StoredObject object = store(bucket, key, tmp, md5, exchange.getRequestHeaders());
        exchange.getResponseHeaders().set("ETag", quote(object.etag()));
        sendEmpty(exchange, 200);
    }

    private static void copy(HttpExchange exchange, String bucket, String key) throws IOException {
        drain(exchange);
        String source = percentDecode(exchange.getRequestHeaders().getFirst("x-amz-copy-source"));
        if (source.startsWith("/")) source = source.substring(1);
        int slash = source.indexOf('/');
        StoredObject from = slash > 0 ? find(source.substring(0, slash), source.substring(slash + 1)) : null;
        if (from == null) {
            error(exchange, 404, "NoSuchKey", "The specified key does not exist.", "/" + source);
            return;
        }
        File tmp = File.createTempFile("copy", ".tmp", sFolder);
        Files.copy(from.data.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Headers headers = exchange.getRequestHeaders();
        // Copying an object onto itself without the REPLACE directive succeeds here, while S3
        // rejects that request with InvalidRequest.
        if (!"REPLACE".equalsIgnoreCase(headers.getFirst("x-amz-metadata-directive"))) {
            headers = new Headers();
            headers.set("Content-Type", from.meta.getProperty("Content-Type"));
            headers.set("x-amz-storage-class", header(exchange.getRequestHeaders(), "x-amz-storage-class", from.meta.getProperty("StorageClass")));
            for (String name : from.meta.stringPropertyNames()) {
                if (name.startsWith("h.")) headers.set(name.substring(2), from.meta.getProperty(name));
            }
        }
        StoredObject copy = store(bucket, key, tmp, from.etag(), headers);
        send(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CopyObjectResult xmlns=\"" + XMLNS + "\">"
                + "<LastModified>" + isoDate(copy.lastModified()) + "</LastModified><ETag>" + xml(quote(copy.etag())) + "</ETag></CopyObjectResult>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void get(HttpExchange exchange, String bucket, String key, boolean headOnly) throws IOException {
        StoredObject object = find(bucket, key);
        if (object == null) {
            if (headOnly) {
                sendEmpty(exchange, 404);
            } else {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.", "/" + bucket + "/" + key);
            }
            return;
        }
        long length = object.data.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Headers out = exchange.getResponseHeaders();
        // Range is ignored on HEAD here, while S3 also answers 206 for a ranged HEAD. If-Match,
        // If-None-Match and If-Modified-Since are never read, where S3 would answer 412 or 304.
        if (range != null && !headOnly) {
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    from = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
                }
                if (from >= length || from > to) {
                    out.set("Content-Range", "bytes */" + length);
                    error(exchange, 416, "InvalidRange", "The requested range is not satisfiable", "/" + bucket + "/" + key);
                    return;
                }
                status = 206;
                out.set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
        }
        out.set("Content-Type", object.meta.getProperty("Content-Type", "binary/octet-stream"));
        out.set("ETag", quote(object.etag()));
        out.set("Last-Modified", httpDate(object.lastModified()));
        out.set("Accept-Ranges", "bytes");
        String storageClass = object.meta.getProperty("StorageClass", "STANDARD");
        if (!storageClass.equals("STANDARD")) out.set("x-amz-storage-class", storageClass);
        for (String name : object.meta.stringPropertyNames()) {
            if (name.startsWith("h.")) out.set(name.substring(2), object.meta.getProperty(name));
        }
        commonHeaders(exchange);
        if (headOnly) {
            out.set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        long count = to - from + 1;
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        if (count == 0) return;
        try (RandomAccessFile file = new RandomAccessFile(object.data, "r"); OutputStream body = exchange.getResponseBody()) {
            file.seek(from);
            byte[] buffer = new byte[64 * 1024];
            long left = count;
            while (left > 0) {
                int n = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                body.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    // Multipart upload

    private static File uploadFolder(String uploadId) {
        return new File(new File(sFolder, UPLOADS), encodeName(uploadId));
    }

    private static void initiateUpload(HttpExchange exchange, String bucket, String key) throws IOException {
        drain(exchange);
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        File folder = uploadFolder(uploadId);
        if (!folder.mkdirs()) throw new IOException("Can't create upload folder");
        Properties upload = new Properties();
        upload.setProperty("Bucket", bucket);
        upload.setProperty("Key", key);
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            upload.setProperty("h." + h.getKey(), h.getValue().get(0));
        }
        try (OutputStream out = new FileOutputStream(new File(folder, "upload.properties"))) {
            upload.store(out, null);
        }
        send(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<InitiateMultipartUploadResult xmlns=\"" + XMLNS + "\">"
                + "<Bucket>" + xml(bucket) + "</Bucket><Key>" + xml(key) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void uploadPart(HttpExchange exchange, String uploadId, int partNumber) throws IOException {
        File folder = uploadFolder(uploadId);
        if (!folder.isDirectory()) {
            drain(exchange);
            error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.", uploadId);
            return;
        }
        File tmp = File.createTempFile("part", ".tmp", folder);
        String md5 = receiveBody(exchange, tmp);
        Files.move(tmp.toPath(), new File(folder, "part." + partNumber).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(folder, "part." + partNumber + ".md5").toPath(), md5.getBytes(StandardCharsets.US_ASCII));
        exchange.getResponseHeaders().set("ETag", quote(md5));
        sendEmpty(exchange, 200);
    }

    private static void completeUpload(HttpExchange exchange, String bucket, String key, String uploadId) throws Exception {
        String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        File folder = uploadFolder(uploadId);
        if (!folder.isDirectory()) {
            error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.", uploadId);
            return;
        }
        Properties upload = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, "upload.properties"))) {
            upload.load(in);
        }
        Headers headers = new Headers();
        for (String name : upload.stringPropertyNames()) {
            if (name.startsWith("h.")) headers.set(name.substring(2), upload.getProperty(name));
        }
        // Only the PartNumber values are read here. The ETag given with each part is not compared,
        // parts may come in any order, and no minimum part size is kept, where S3 answers
        // InvalidPart, InvalidPartOrder or EntityTooSmall.
        Matcher part = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(request);
        File tmp = File.createTempFile("complete", ".tmp", sFolder);
        ByteArrayOutputStream digests = new ByteArrayOutputStream();
        int parts = 0;
        try (OutputStream out = new FileOutputStream(tmp)) {
            while (part.find()) {
                File partFile = new File(folder, "part." + part.group(1));
                if (!partFile.isFile()) {
                    error(exchange, 400, "InvalidPart", "Part " + part.group(1) + " was not uploaded", uploadId);
                    tmp.delete();
                    return;
                }
                Files.copy(partFile.toPath(), out);
                digests.write(fromHex(new String(Files.readAllBytes(new File(folder, "part." + part.group(1) + ".md5").toPath()), StandardCharsets.US_ASCII)));
                parts++;
            }
        }
        String etag = toHex(MessageDigest.getInstance("MD5").digest(digests.toByteArray())) + "-" + parts;
        store(bucket, key, tmp, etag, headers);
        deleteFolder(folder);
        send(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CompleteMultipartUploadResult xmlns=\"" + XMLNS + "\">"
                + "<Location>" + xml(sUrl + "/" + bucket + "/" + key) + "</Location><Bucket>" + xml(bucket) + "</Bucket><Key>" + xml(key)
                + "</Key><ETag>" + xml(quote(etag)) + "</ETag></CompleteMultipartUploadResult>").getBytes(StandardCharsets.UTF_8));
    }

    // Listing

    /** The listing page: object keys and common prefixes, in key order, at most maxKeys entries. */
    private static final class Page {
        final List<String> keys = new ArrayList<>();
        final List<String> prefixes = new ArrayList<>();
        boolean truncated;
        String last;
    }

    private static Page page(String bucket, String prefix, String delimiter, String after, int maxKeys) {
        Page page = new Page();
        String lastPrefix = null;
        for (String key : keys(bucket, prefix)) {
            if (after != null && key.compareTo(after) <= 0) continue;
            String commonPrefix = null;
            if (delimiter != null && !delimiter.isEmpty()) {
                int at = key.indexOf(delimiter, prefix.length());
                if (at >= 0) commonPrefix = key.substring(0, at + delimiter.length());
            }
            if (commonPrefix != null && commonPrefix.equals(lastPrefix)) continue;
            if (after != null && commonPrefix != null && after.startsWith(commonPrefix)) continue;
            if (page.keys.size() + page.prefixes.size() >= maxKeys) {
                page.truncated = true;
                break;
            }
            if (commonPrefix != null) {
                page.prefixes.add(commonPrefix);
                lastPrefix = commonPrefix;
                page.last = commonPrefix;
            } else {
                page.keys.add(key);
                page.last = key;
            }
        }
        return page;
    }

    private static void listV1(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.get("delimiter");
        String marker = query.getOrDefault("marker", "");
        // The max-keys value is used as given here, while S3 returns at most 1000 entries per
        // page.
        int maxKeys = query.containsKey("max-keys") ? Integer.parseInt(query.get("max-keys")) : DEFAULT_MAX_KEYS;
        boolean urlEncoding = "url".equals(query.get("encoding-type"));
        Page page = page(bucket, prefix, delimiter, marker.isEmpty() ? null : marker, maxKeys);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"" + XMLNS + "\">");
        xml.append("<Name>").append(xml(bucket)).append("</Name>");
        xml.append("<Prefix>").append(listValue(prefix, urlEncoding)).append("</Prefix>");
        xml.append("<Marker>").append(listValue(marker, urlEncoding)).append("</Marker>");
        xml.append("<MaxKeys>").append(maxKeys).append("</MaxKeys>");
        if (delimiter != null) xml.append("<Delimiter>").append(listValue(delimiter, urlEncoding)).append("</Delimiter>");
        if (urlEncoding) xml.append("<EncodingType>url</EncodingType>");
        xml.append("<IsTruncated>").append(page.truncated).append("</IsTruncated>");
        // NextMarker is sent on every truncated page here, while S3 sends it only when the request
        // has a delimiter.
        if (page.truncated && page.last != null) xml.append("<NextMarker>").append(listValue(page.last, urlEncoding)).append("</NextMarker>");
        appendEntries(xml, bucket, page, urlEncoding);
        xml.append("</ListBucketResult>");
        send(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void listV2(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.get("delimiter");
        String token = query.get("continuation-token");
        String startAfter = query.get("start-after");
        // As in listV1, max-keys is not capped at the 1000 entries S3 allows per page.
        int maxKeys = query.containsKey("max-keys") ? Integer.parseInt(query.get("max-keys")) : DEFAULT_MAX_KEYS;
        boolean urlEncoding = "url".equals(query.get("encoding-type"));
        String after = token != null ? new String(fromHex(token), StandardCharsets.UTF_8) : startAfter;
        Page page = page(bucket, prefix, delimiter, after, maxKeys);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"" + XMLNS + "\">");
        xml.append("<Name>").append(xml(bucket)).append("</Name>");
        xml.append("<Prefix>").append(listValue(prefix, urlEncoding)).append("</Prefix>");
        if (startAfter != null) xml.append("<StartAfter>").append(listValue(startAfter, urlEncoding)).append("</StartAfter>");
        if (token != null) xml.append("<ContinuationToken>").append(xml(token)).append("</ContinuationToken>");
        xml.append("<KeyCount>").append(page.keys.size() + page.prefixes.size()).append("</KeyCount>");
        xml.append("<MaxKeys>").append(maxKeys).append("</MaxKeys>");
        if (delimiter != null) xml.append("<Delimiter>").append(listValue(delimiter, urlEncoding)).append("</Delimiter>");
        if (urlEncoding) xml.append("<EncodingType>url</EncodingType>");
        xml.append("<IsTruncated>").append(page.truncated).append("</IsTruncated>");
        if (page.truncated && page.last != null) {
            xml.append("<NextContinuationToken>").append(toHex(page.last.getBytes(StandardCharsets.UTF_8))).append("</NextContinuationToken>");
        }
        appendEntries(xml, bucket, page, urlEncoding);
        xml.append("</ListBucketResult>");
        send(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void appendEntries(StringBuilder xml, String bucket, Page page, boolean urlEncoding) throws IOException {
        for (String key : page.keys) {
            StoredObject object = find(bucket, key);
            if (object == null) continue;
            xml.append("<Contents><Key>").append(listValue(key, urlEncoding)).append("</Key>")
                    .append("<LastModified>").append(isoDate(object.lastModified())).append("</LastModified>")
                    .append("<ETag>").append(xml(quote(object.etag()))).append("</ETag>")
                    .append("<Size>").append(object.data.length()).append("</Size>")
                    .append("<StorageClass>").append(xml(object.meta.getProperty("StorageClass", "STANDARD"))).append("</StorageClass>")
                    .append("</Contents>");
        }
        for (String prefix : page.prefixes) {
            xml.append("<CommonPrefixes><Prefix>").append(listValue(prefix, urlEncoding)).append("</Prefix></CommonPrefixes>");
        }
    }

    private static String listValue(String value, boolean urlEncoding) {
        return urlEncoding ? encodeName(value).replace("+", "%20") : xml(value);
    }

    // Bodies

    /**
     * Writes the request body to {@code file} (decoding a signed "aws-chunked" body) and returns
     * the MD5 of the bytes written, in hex.
     */
    private static String receiveBody(HttpExchange exchange, File file) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        boolean chunked = header(headers, "x-amz-content-sha256", "").startsWith("STREAMING-")
                || header(headers, "Content-Encoding", "").contains("aws-chunked");
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            if (!chunked) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    md5.update(buffer, 0, n);
                }
            } else {
                // Each chunk: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n"; the last has size 0
                while (true) {
                    String line = readLine(in);
                    if (line == null) break;
                    int semicolon = line.indexOf(';');
                    long size = Long.parseLong((semicolon >= 0 ? line.substring(0, semicolon) : line).trim(), 16);
                    if (size == 0) break;
                    long left = size;
                    while (left > 0) {
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (n < 0) throw new IOException("Truncated chunk");
                        out.write(buffer, 0, n);
                        md5.update(buffer, 0, n);
                        left -= n;
                    }
                    readLine(in);
                }
                while (in.read(buffer) > 0) {
                    // trailing bytes after the final chunk
                }
            }
        }
        return toHex(md5.digest());
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') return line.toString();
            if (c != '\r') line.append((char) c);
        }
        return line.length() > 0 ? line.toString() : null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void drain(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
    }

    private static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        folder.delete();
    }

    // Answers

    private static void commonHeaders(HttpExchange exchange) {
        Headers out = exchange.getResponseHeaders();
        out.set("x-amz-request-id", Long.toHexString(System.nanoTime()).toUpperCase(Locale.US));
        out.set("Date", httpDate(System.currentTimeMillis()));
        out.set("Server", "S3Server");
    }

    private static void sendEmpty(HttpExchange exchange, int status) throws IOException {
        commonHeaders(exchange);
        exchange.sendResponseHeaders(status, -1);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        commonHeaders(exchange);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String resource) throws IOException {
        send(exchange, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + xml(message) + "</Message><Resource>" + xml(resource) + "</Resource><RequestId>"
                + Long.toHexString(System.nanoTime()).toUpperCase(Locale.US) + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8));
    }

    // Text helpers

    private static String header(Headers headers, String name, String fallback) {
        String value = headers.getFirst(name);
        return value != null ? value : fallback;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = percentDecode(eq < 0 ? pair : pair.substring(0, eq));
            query.put(name, eq < 0 ? "" : percentDecode(pair.substring(eq + 1)));
        }
        return query;
    }

    /** Decodes %XX escapes only ("+" stays "+", as S3 paths want). */
    private static String percentDecode(String s) {
        if (s == null || s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static String xml(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String quote(String etag) {
        return "\"" + etag + "\"";
    }

    private static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The keys starting with {@code prefix} in every bucket: bucket name -> sorted keys. */
    static Map<String, List<String>> allKeys(String prefix) {
        Map<String, List<String>> all = new TreeMap<>();
        synchronized (sLock) {
            if (sFolder == null) return all;
            File[] buckets = sFolder.listFiles(File::isDirectory);
            if (buckets == null) return all;
            for (File bucket : buckets) {
                if (bucket.getName().equals(UPLOADS)) continue;
                String name = decodeName(bucket.getName());
                all.put(name, keys(name, prefix));
            }
        }
        return all;
    }
}
