/*
 * Loads SRT captions for one session on a background thread and answers lookups on the parsed
 * list. startSession stores the listener, sets the session flag and passes the file to
 * getSrtCaptions, which creates a CaptionLoadThread. That thread parses the file with SrtParser,
 * publishes the list only if it is still the current mThread, and then calls loadComplete.
 * getCaptions and getNearestTimeCaption throw unless a session is open. endSession drops the
 * loader, empties the list and forgets the file, after which startSession may be called again.
 * mLock guards mThread, mCaptions and mCaptionFile across the caller and loader threads.
 */
package com.jalmevia.photography.video.srt;

import java.io.File;
import java.util.List;

public class CaptionManager {
    
    private static CaptionManager sInstance;
    
    private List<Line> mCaptions;
    
    private CaptionLoadThread mThread;
    
    /**
     * The loader holds this lock for the whole parse, so lookups made while a file is loading wait
     * until it finishes.
     */
    private Object mLock = new Object();
    
    private CaptionListener mListener;
    
    private File mCaptionFile;
    
    private boolean mStartSession;
    
    private CaptionManager() {
        
    }
    
    public static CaptionManager instance() {
        return sInstance != null ? sInstance : new CaptionManager();
    }
    
    public void startSession(File in, CaptionListener listener) {
        // A second startSession without an endSession throws rather than starting a parallel load.
        if (mStartSession) {
            throw new UnsupportedOperationException("session already started");
        }
        mListener = listener;
        mStartSession = true;
        getSrtCaptions(in);
    }
    
    public void endSession() {
        // Clearing mThread below stops this loader from counting as current, so it will not
        // publish its list even if it finishes parsing.
        if (mThread != null) {
            mThread.interrupt();
        }
        synchronized (mLock) {
            mThread = null;
            if (mCaptions != null) {
                mCaptions.clear();
            }
        }
        mStartSession = false;
        synchronized(mLock) {
            mCaptionFile = null;
        }
    }
    
    public File getSessionFile() {
        synchronized(mLock) {
            return mCaptionFile;
        }
    }
    
    private void canBeOperated() {
        if (!mStartSession) {
            throw new UnsupportedOperationException("you have not call startSession() first");
        }
    }
    
    /**
     * Returns null when nothing is loaded or the list is empty; an index outside the loaded range
     * throws from List.get.
     */
    public Line getCaptions(int index) {
        canBeOperated();
        Line line;
        if (mCaptions != null && mCaptions.size() > 0) {
            synchronized(mLock) {
                line = mCaptions.get(index);
            }
        } else {
            line = null;
        }
        return line;
    }
    
    /**
     * A null file reports error to the listener and leaves the session open with no loader. Each
     * call replaces mThread, so a load still running for an earlier file is no longer current and
     * its result is dropped.
     */
    public void getSrtCaptions(File in) {
        canBeOperated();
        if (in == null) {
            if (mListener != null) {
                mListener.error();
            }
        } else {
            synchronized(mLock) {
                mCaptionFile = in;
                mThread = new CaptionLoadThread(in, mListener);
            }
            mThread.start();
        }
    }
    
    /**
     * Returns the first caption, in file order, whose start is strictly later than time, not the
     * caption covering it. With captions starting at 1000 and 5000, time 3000 gives the 5000
     * caption and time 5000 gives null.
     */
    public Line getNearestTimeCaption(long time) {
        canBeOperated();
        if (mCaptions != null && mCaptions.size() > 0) {
            Line result = null;
            synchronized (mLock) {
                for (Line line : mCaptions) {
                    if (line.from > time) {
                        result = line;
                        break;
                    }
                }
            }
            return result;
        } else {
            return null;
        }
    }
    
    public boolean hasCaption() {
        return mCaptions != null && mCaptions.size() > 0;
    }
    
    /**
     * Parsing, the current check and publishing all run under mLock, so a concurrent endSession or
     * new load can't slip in between them.
     */
    class CaptionLoadThread extends Thread {
        
        private CaptionListener mListener;
        private File mFile;
        
        public CaptionLoadThread(File f, CaptionListener l) {
            mFile = f;
            mListener = l;
        }
        
        @Override
        public void run() {
            try {
                boolean current;
                List<Line> captions;
                synchronized (mLock) {
                    captions = SrtParser.parse(mFile);
                    current = mThread == this;
                    if (current) {
                        mCaptions = captions;
                    }
                }
                // A null list from the parser raises neither callback, and a loader that has been
                // superseded raises none either.
                if (current && captions != null && mListener != null) {
                    mListener.loadComplete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // error is raised for any exception, even when this loader is no longer current.
                if (mListener != null) {
                    mListener.error();
                }
            }
        }
        
    }
    
    public interface CaptionListener {
        public void loadComplete();
        public void error();
    }
}
