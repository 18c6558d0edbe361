/*
 * Loads a native shared library from the work directory when the class initializes, and exposes
 * one native routine through a lazily created shared instance. The wrapper overload fills a fixed
 * output buffer, calls the native routine, appends the trimmed text to the caller's buffer and
 * returns the native code.
 */
package com.brinofen.em.so;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.util.HiICSProperty;

import org.apache.commons.lang.StringUtils;

public class HiEMClientNative {
    static {
        try {
            System.load(HiICSProperty.getWorkDir() + "/lib/libemclient.so");
        }
        catch (UnsatisfiedLinkError e) {
            HiLog.logSysError("in " + System.getProperty("java.library.path")
                              + " not found libemclient.so", e);
            // Rethrowing makes class initialization fail, so later uses of the class raise
            // NoClassDefFoundError.
            throw e;
        }
    }
    
    private static HiEMClientNative instance = null;

    public native int EMSoftEnDecNative(String zpkCod, String EnDecFlg,
            String TypFlg, String PinBlock, byte[] result);
    
    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static HiEMClientNative getInstance() {
        if (instance == null) {
            instance = new HiEMClientNative();
        }
        return  instance;
    }

    public int EMSoftEnDecNative(String zpkCod, String EnDecFlg, String TypFlg,
            String PinBlock, StringBuffer buf) throws HiException {
        int ret = 0;
        // output buffer is space-filled so unused bytes trim away
        byte[] result = new byte[81];
        for (int i = 0; i < result.length; i++) {
            result[i] = ' ';
        }
        ret = EMSoftEnDecNative(zpkCod, EnDecFlg, TypFlg, PinBlock, result);
        // The text is appended to whatever buf already holds, and the native return code is passed
        // back unchanged.
        buf.append(StringUtils.trim(new String(result)));
        return ret;
    }

}
