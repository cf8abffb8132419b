/*
 * Stand-in for com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder of the AWS
 * Android SDK (aws-android-sdk-kinesis), which is not served here. It is not the SDK's code: it has
 * only the members the app calls. saveRecord keeps each record as a file under the directory;
 * submitAllRecords sends them as a Kinesis PutRecords request to the region's endpoint and deletes
 * the ones the endpoint accepted. Requests carry the credentials' access key id but are not
 * SigV4-signed.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class KinesisRecorder {

    /** Kinesis accepts at most 500 records in one PutRecords request. */
    private static final int MAX_RECORDS_PER_REQUEST = 500;

    private static final String RECORD_SUFFIX = ".record";

    private final File directory;
    private final Regions region;
    private final AWSCredentialsProvider provider;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider provider) {
        this.directory = directory;
        this.region = region;
        this.provider = provider;
        directory.mkdirs();
    }

    /**
     * Keeps the record in its own file: the stream name, a partition key and the base64 data, one
     * per line.
     */
    public void saveRecord(byte[] data, String streamName) {
        String partitionKey = UUID.randomUUID().toString();
        String content = streamName + "\n" + partitionKey + "\n" + Base64.getEncoder().encodeToString(data) + "\n";
        File file = new File(directory, System.currentTimeMillis() + "-" + partitionKey + RECORD_SUFFIX);
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AmazonClientException("Failed to save record", e);
        }
    }

    /**
     * Sends the kept records, oldest first, one PutRecords request per stream and batch, and
     * deletes the files of each batch the endpoint answers with HTTP 200.
     */
    public void submitAllRecords() {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(RECORD_SUFFIX));
        if (files == null) {
            return;
        }
        Arrays.sort(files);

        Map<String, List<File>> byStream = new LinkedHashMap<>();
        Map<File, String[]> records = new LinkedHashMap<>();
        for (File file : files) {
            String[] lines;
            try {
                lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
            } catch (IOException e) {
                throw new AmazonClientException("Failed to read record " + file, e);
            }
            records.put(file, lines);
            byStream.computeIfAbsent(lines[0], k -> new ArrayList<>()).add(file);
        }

        for (Map.Entry<String, List<File>> entry : byStream.entrySet()) {
            List<File> streamFiles = entry.getValue();
            for (int from = 0; from < streamFiles.size(); from += MAX_RECORDS_PER_REQUEST) {
                List<File> batch = streamFiles.subList(from, Math.min(from + MAX_RECORDS_PER_REQUEST, streamFiles.size()));
                StringBuilder body = new StringBuilder();
                body.append("{\"StreamName\":").append(quote(entry.getKey())).append(",\"Records\":[");
                for (int i = 0; i < batch.size(); i++) {
                    String[] lines = records.get(batch.get(i));
                    if (i > 0) {
                        body.append(',');
                    }
                    body.append("{\"Data\":").append(quote(lines[2]))
                            .append(",\"PartitionKey\":").append(quote(lines[1])).append('}');
                }
                body.append("]}");

                int status = putRecords(body.toString());
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new AmazonClientException("PutRecords to " + endpoint() + " failed: HTTP " + status);
                }
                for (File file : batch) {
                    file.delete();
                }
            }
        }
    }

    private String endpoint() {
        return "https://kinesis." + region.getName() + ".amazonaws.com/";
    }

    private int putRecords(String body) {
        AWSCredentials credentials = provider.getCredentials();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
            connection.setRequestProperty("X-Amz-Target", "Kinesis_20131202.PutRecords");
            connection.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=" + credentials.getAWSAccessKeyId());
            if (credentials instanceof AWSSessionCredentials) {
                connection.setRequestProperty("X-Amz-Security-Token", ((AWSSessionCredentials) credentials).getSessionToken());
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.readAllBytes();
                in.close();
            }
            return status;
        } catch (IOException e) {
            throw new AmazonClientException("PutRecords to " + endpoint() + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
