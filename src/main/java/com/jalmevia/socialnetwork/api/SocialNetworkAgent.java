/*
 * Holds the per-service configuration and the transport shared by every social network agent, and
 * downloads a buddy icon from a URL to a local file. The constructor copies the key, app id,
 * secret and type from the ServiceEnum once, and creates the Transport that subclasses reach
 * through getTransport. downloadBuddyIcon opens an HttpURLConnection and streams the response body
 * into the target file. Its finally block uses the two close helpers to release both streams on
 * every exit path. The auth URL and auth type are left to subclasses.
 */
package com.jalmevia.socialnetwork.api;

import com.jalmevia.socialnetwork.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public abstract class SocialNetworkAgent implements SocialNetworkAgentInterface {

    /**
     * Created once in the constructor and never reassigned here; subclasses reach it only through
     * getTransport.
     */
    private Transport mTransmission;
    
    protected String mApiKey;
    protected String mAppId;
    protected String mSecret;
    protected int mServiceType;
    protected ServiceEnum mService;
    /**
     * Token and user identity are not set anywhere in this class; subclasses fill them in.
     */
    protected String mAuthToken;
    protected String mUserId;
    protected String mUsername;
    
    protected static final String TAG = "SocialNetworkAgent";
    /**
     * Connect timeout in milliseconds (10 seconds), applied just before connect in
     * downloadBuddyIcon.
     */
    private static final int DEFAULT_TIME_OUT = 10_000;
    
    public SocialNetworkAgent(ServiceEnum service) {
        mService = service;
        mApiKey = service.apiKey();
        mAppId = service.appId();
        mSecret = service.secret();
        mServiceType = service.type();
        mTransmission = new Transport();
    }
    
    protected Transport getTransport() {
        return mTransmission;
    }
    
    public boolean downloadBuddyIcon(String downloadURL, String path) {
        Log.d(TAG, "download buddy icon " + downloadURL + ", save to " + path);
        if (downloadURL == null || path == null) {
            return false;
        }
        
        HttpURLConnection c = null;
        InputStream is = null;
        FileOutputStream fileOutput = null;
        File createdFile = null;
        boolean completed = false;
        try {
            final File outputFile = new File(path);
            // An existing file counts as success without any network access, so an icon already at
            // the path is never replaced.
            if (outputFile.exists()) {
                Log.v(TAG, "file " + path + " already exists");
                return true;
            }
            File outputDir = outputFile.getParentFile();
            
            if (!outputDir.exists()) {
                Log.w(TAG, "download parent dir doesn't exist " + outputDir.toString());
                outputDir.mkdirs();
            }
            
            URL url = new URL(downloadURL);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(DEFAULT_TIME_OUT);
            c.connect();
            c.getContentLength();
            
            is = c.getInputStream();
            fileOutput = new FileOutputStream(outputFile);
            // Recorded only after the output stream has created the file, so the cleanup below
            // deletes only a file this call wrote, never one that existed before.
            createdFile = outputFile;
            byte[] buffer = new byte[1024];
            int len = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = is.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, len);
            }
            completed = true;
        } catch (MalformedURLException e) {
            Log.e(TAG, "parse URL occur error", e);
            return false;
        } catch (final SocketTimeoutException e) {
            Log.e(TAG, "Connection Timeout error", e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "IO error", e);
            return false;
        } finally {
            closeInputStream(is);
            closeOutputStream(fileOutput);
            if (!completed && createdFile != null) {
                createdFile.delete();
            }
            if (c != null) {
                c.disconnect();
            }
        }

        return true;
    }

    /**
     * Accepts null and logs a failed close with printStackTrace instead of throwing, so it can be
     * called inside finally blocks.
     */
    public void closeOutputStream(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void closeInputStream(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public abstract String getAuthUrl();
    
    public abstract AuthInterface.AuthType getAuthType();
}
