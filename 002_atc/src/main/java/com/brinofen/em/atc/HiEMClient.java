/*
 * Exposes PIN encryption, decryption and translation operations. Each takes an argument map and a
 * message context and reads its inputs from the map. On success it writes the result into the
 * current message's ETF body under the field named by DstFld and returns 0; in DecCharPin a blank
 * DstFld defaults to PWD_PLAIN. The work goes down one of four paths: a request and reply to a
 * server whose address comes from the SSOSVR_ADDR parameter, the HiEMClientNative singleton, a
 * shell command run through the static exec helper, or the EMClient instance held in hsm. Failures
 * come back as nonzero return codes, while exceptions inside the EMClient calls are wrapped in
 * HiException.
 */
package com.brinofen.em.atc;

import com.em.EMClient;
import com.em.EMResult;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.em.so.HiEMClientNative;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class HiEMClient
{

    /**
     * Fetched once in the constructor from EMClient.getInstance() and used by the four Hsm
     * translation methods; nothing else reassigns it.
     */
    private EMClient hsm;

    public HiEMClient()
    {
        hsm = EMClient.getInstance();
    }

    /**
     * Sends a request to a server rather than computing locally. A new message built from the
     * current one carries the STC and SDT head items and a body of EN_DEC_FLG, TYP_FLG and
     * PIN_BLOCK. The reply's EM_RESULT is then copied into DstFld of the current message, not of
     * the reply.
     */
    public int EMSoftEnDec(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException
    {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String EnDecFlg = HiArgUtils.getStringNotNull(argsMap, "EnDecFlg");
		String TypFlg = HiArgUtils.getStringNotNull(argsMap, "TypFlg");
		// PinBlock alone is read with a plain get, so a missing value is not rejected here and
		// goes into the body as whatever get returned.
		String PinBlock = argsMap.get("PinBlock");
		String dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");

		HiMessage msg = new HiMessage(ctx.getCurrentMsg());
		msg.setHeadItem("STC", "SO0001");
		msg.setHeadItem("SDT", "S.SSOSVR");

		HiETF root = HiETFFactory.createETF();
		root.setChildValue("EN_DEC_FLG", EnDecFlg);
		root.setChildValue("TYP_FLG", TypFlg);
		root.setChildValue("PIN_BLOCK", PinBlock);
		msg.setBody(root);

		// The server address comes from the context parameters and is logged before use; the cast
		// assumes it was stored as a String.
		String ssosvrAddr = (String) ctx.getPara("SSOSVR_ADDR");
		if (log.isInfoEnabled())
			log.info("SSOSVR_ADDR:[" + ssosvrAddr + "]");

		// Blocks until the reply arrives; msg and root are then rebound to the reply, so the
		// request message is no longer referenced.
		msg = HiSocketClient.sendRecv(ssosvrAddr, msg);
		root = msg.getETFBody();
		String rspCd = root.getChildValue("RSP_CD");
		// Only an exact RSP_CD of "000000" counts as success; any other value, including a missing
		// one, takes the error branch.
		if ("000000".equals(rspCd))
		{
			String emResult = root.getChildValue("EM_RESULT");
			ctx.getCurrentMsg().getETFBody().setChildValue(dstFld, emResult);
			return 0;
		} else
		{
			if (log.isInfoEnabled())
			{
				String rspMsg = root.getChildValue("RSP_MSG");
				log.info("RSP_CD:[" + rspCd + "],RSP_MSG:[" + rspMsg + "]");
			}
			// A missing or non-numeric RSP_CD returns -1.
			return NumberUtils.toInt(rspCd, -1);
		}
    }

    /**
     * Takes the same inputs as EMSoftEnDec plus a required ZPK, but the native client does the
     * work and fills buf. DstFld is written only when the call returns 0, and any other return
     * value reaches the caller unchanged.
     */
    public int EMSoftEnDecNative(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException
    {
        String EnDecFlg = HiArgUtils.getStringNotNull(argsMap, "EnDecFlg");
        String TypFlg = HiArgUtils.getStringNotNull(argsMap, "TypFlg");
        String PinBlock = argsMap.get("PinBlock");
        String dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");

        String zpk = HiArgUtils.getStringNotNull(argsMap, "ZPK");

        StringBuffer buf = new StringBuffer();
        int ret = HiEMClientNative.getInstance().EMSoftEnDecNative(zpk,
                EnDecFlg, TypFlg, PinBlock, buf);
        if (ret == 0)
        {
            ctx.getCurrentMsg().getETFBody().setChildValue(dstFld, buf.toString());
        }

        return ret;

    }

    /**
     * Runs the external emclient command through exec with wait set, so the exit status is known
     * before output is read; unlike EMSoftEnDec, PinBlock is required here. Each argument goes
     * through shellQuote because exec joins arguments into one shell line with plain spaces. The
     * shell ends with a bare exit, so its status, which becomes the return value, is that of
     * emclient.
     */
    public int EMSoftEnDecSH(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException
    {
        String EnDecFlg = HiArgUtils.getStringNotNull(argsMap, "EnDecFlg");
        String TypFlg = HiArgUtils.getStringNotNull(argsMap, "TypFlg");
        String PinBlock = HiArgUtils.getStringNotNull(argsMap, "PinBlock");
        String dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");

        HiSysExecResult sysExecResult = exec("emclient", new String[]
            {shellQuote(EnDecFlg), shellQuote(TypFlg), shellQuote(PinBlock)}, true);
        if (sysExecResult.ret == 0)
        {
            ctx.getCurrentMsg().getETFBody()
                    .setChildValue(dstFld, sysExecResult.result);
        }

        return sysExecResult.ret;
    }

    // wraps a value in single quotes so the shell passes it as one literal argument
    private static String shellQuote(String value)
    {
        // Each embedded quote becomes '\'' which closes the quoted run, adds an escaped quote and
        // reopens it: ab'c turns into 'ab'\''c'.
        return "'" + StringUtils.replace(value, "'", "'\\''") + "'";
    }

    /**
     * Translates a character PIN through EMClient using key index vkIdx, the Zpk1ByPk string and
     * the bytes of zpk2 with their length. On recode 0 the returned PIN block bytes become DstFld;
     * otherwise recode is returned. Both zpk2 and the result are converted with the platform
     * default charset.
     */
    public int HsmTranslateCharPin(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException
    {
    	String vkIndex = argsMap.get("vkIdx");
    	// A null, empty or whitespace-only vkIdx falls back to "05".
    	if(StringUtils.isBlank(vkIndex))
    		vkIndex = "05";      
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());

        String dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");

        String Zpk1ByPk = HiArgUtils.getStringNotNull(argsMap, "Zpk1ByPk");
        String zpk2Str = HiArgUtils.getStringNotNull(argsMap, "zpk2");
        byte zpk2[] = zpk2Str.getBytes();

        EMResult emret;
        HiMessage msgCur = ctx.getCurrentMsg();

        try
        {
            long l1 = System.currentTimeMillis();
            emret = hsm.getHsmTranslatePinCharDataByPKToZpk2(vkIndex, Zpk1ByPk, zpk2.length, zpk2,
                    "0000000000000000");
            // Logs how long the EMClient call took, in milliseconds.
            log.info("time :[" + (System.currentTimeMillis() - l1) + "]");
            if (emret.getRecode() == 0)
            {
                byte pinblock[] = emret.getPinBlockByZPK2();
                msgCur.getETFBody().setChildValue(dstFld,
                        new String(pinblock, 0, pinblock.length));
                return 0;
            } else
            {
                return emret.getRecode();
            }
        }
        catch (Exception e)
        {
            // Any exception in the try block, including one from writing DstFld, is rethrown as
            // HiException, so the caller sees either a return code or an exception.
            throw new HiException(e);
        }
    }

    /**
     * Follows the same flow as HsmTranslateCharPin, except that it calls the numeric-PIN
     * translation with an extra "01" argument before the trailing literal.
     */
    public int HsmTranslateNumPin(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException
    {
    	String vkIndex = argsMap.get("vkIdx");
    	if(StringUtils.isBlank(vkIndex))
    		vkIndex = "05";      
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());

        String dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");

        String Zpk1ByPk = HiArgUtils.getStringNotNull(argsMap, "Zpk1ByPk");
        String zpk2Str = HiArgUtils.getStringNotNull(argsMap, "zpk2");
        byte zpk2[] = zpk2Str.getBytes();

        EMResult emret;
        HiMessage msgCur = ctx.getCurrentMsg();

        try
        {
            long l1 = System.currentTimeMillis();
            emret = hsm.getHsmTranslatePinNumDataByPKToZpk2(vkIndex, Zpk1ByPk,
                    zpk2.length, zpk2, "01", "0000000000000000");
            log.info("time :[" + (System.currentTimeMillis() - l1) + "]");
            if (emret.getRecode() == 0)
            {
                byte pinblock[] = emret.getPinBlockByZPK2();
                msgCur.getETFBody().setChildValue(dstFld,
                        new String(pinblock, 0, pinblock.length));
                return 0;
            } else
            {
                return emret.getRecode();
            }
        }
        catch (Exception e)
        {
            throw new HiException(e);
        }
    }

    /**
     * Runs a command line through /bin/sh and returns its exit status and standard output. cmd and
     * params are joined with single spaces and no quoting, so callers must quote arguments
     * themselves, as EMSoftEnDecSH does.
     */
    public static HiSysExecResult exec(String cmd, String params[],
            boolean wait) throws HiException
    {
        Process p = null;
        StringBuffer cmdBuf = new StringBuffer();
        cmdBuf.append(cmd);
        for (int i = 0; params != null && i < params.length; i++)
        {
            cmdBuf.append(" ");
            cmdBuf.append(params[i]);
        }

        Logger log = HiLog.getLogger("SYS.trc");
        if (log.isInfoEnabled())
        {
            log.info("exec cmd:[" + cmd + "]");
        }

        HiSysExecResult sysExecResult = new HiSysExecResult();
        try
        {
            // the command line is fed to a shell through its standard input
            p = Runtime.getRuntime().exec("/bin/sh");
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p
                    .getOutputStream()));
            bw.write(cmdBuf.toString(), 0, cmdBuf.length());
            bw.newLine();
            // A trailing exit makes the shell end after the command so waitFor can return; the
            // flush sends both lines before any waiting.
            bw.write("exit", 0, 4);
            bw.newLine();
            bw.flush();
            if (wait)
            {
                try
                {
                    // Blocks until the shell exits and stores its status in ret. An interrupt
                    // aborts with the same error code as the IOException case, but with the full
                    // command line in the message.
                    sysExecResult.ret = p.waitFor();
                }
                catch (InterruptedException e)
                {
                    throw new HiException("220309", cmdBuf.toString(), e); //$NON-NLS-1$
                }
            }

            if (sysExecResult.ret == 0)
            {
                InputStream stdIs = p.getInputStream();
                HiByteBuffer buf = new HiByteBuffer(20);
                // Reads only what available() reports at this point, in chunks of at most 1024
                // bytes; for 2500 available bytes the reads ask for 1024, 1024 and 452. Standard
                // error is never read.
                int len = stdIs.available();
                if (len != 0)
                {
                    byte[] buf1 = new byte[len];
                    int count = 0;
                    while (count < len)
                    {
                        int readlen = stdIs.read(buf1, 0, Math.min(len - count,
                                1024));
                        // A read of -1 or 0 stops the loop early, and the count check below then
                        // turns the shortfall into a HiException.
                        if (readlen == -1 || readlen == 0)
                        {
                            break;
                        }

                        buf.append(buf1, 0, readlen);
                        count += readlen;
                    }

                    if (count != len)
                        throw new HiException(
                                "data is not receive completed:(" + len + "," + count + ")");

                    // result is set only when some output was available; with none it is left
                    // untouched.
                    sysExecResult.result = buf.toString();
                }
                if (log.isInfoEnabled())
                {
                    log.info("exec cmd:[" + sysExecResult.ret + "]");
                }

            }
        }
        catch (IOException e)
        {
            throw new HiException("220309", cmd, e); //$NON-NLS-1$
        }
        finally
        {
            if (p != null)
            {
                // Runs whether the call succeeded or threw, so the shell process is destroyed on
                // every path once it was started.
                p.destroy();
            }
        }

        return sysExecResult;
    }

    /**
     * Translates a PIN block from zpk1 to zpk2 through EMClient. Both keys and the PIN block go in
     * as default-charset bytes together with the two "01" literals, and on recode 0 the returned
     * PIN block becomes DstFld.
     */
    public int HsmTranslatePinFromZpk1ToZpk2(HiATLParam argsMap,
            HiMessageContext ctx) throws HiException
    {
        String dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");

        String zpk1Str = HiArgUtils.getStringNotNull(argsMap, "zpk1");
        String zpk2Str = HiArgUtils.getStringNotNull(argsMap, "zpk2");
        
        
        String pinBlock = HiArgUtils.getStringNotNull(argsMap, "pinBlock");        

        EMResult emret;
        HiMessage msgCur = ctx.getCurrentMsg();

        byte zpk1[] = zpk1Str.getBytes();
        byte zpk2[] = zpk2Str.getBytes();

        try
        {
            emret = hsm.getHsmTranslatePinFromZpk1ToZpk2(zpk1.length, zpk1, zpk2.length, zpk2, "01","01", pinBlock.getBytes(), "0000000000000000");
            if (emret.getRecode() == 0)
            {
                byte pinblock[] = emret.getPinBlockByZPK2();
                msgCur.getETFBody().setChildValue(dstFld, new String(pinblock, 0, pinblock.length));
                return 0;
            } else
            {
                return emret.getRecode();
            }
        }
        catch (Exception e)
        {
            throw new HiException(e);
        }
    }
    
    /**
     * Character-PIN counterpart of HsmTranslatePinFromZpk1ToZpk2. Here the PIN block comes first,
     * and each key is followed by its own 16-character literal instead of the "01" arguments.
     */
    public int HsmTranslateCharPinFromZpk1ToZpk2(HiATLParam argsMap,  HiMessageContext ctx) throws HiException
    {
        String dstFld = HiArgUtils.getStringNotNull(argsMap, "DstFld");

        String zpk1Str = HiArgUtils.getStringNotNull(argsMap, "zpk1");
        String zpk2Str = HiArgUtils.getStringNotNull(argsMap, "zpk2");
        
        
        String pinBlock = HiArgUtils.getStringNotNull(argsMap, "pinBlock");        

        EMResult emret;
        HiMessage msgCur = ctx.getCurrentMsg();

        byte zpk1[] = zpk1Str.getBytes();
        byte zpk2[] = zpk2Str.getBytes();

        try
        {
        	emret = hsm.getHsmTranslateCharPinFromZpk1ToZpk2(pinBlock.getBytes(), zpk1.length, zpk1, "0000000000000000", zpk2.length, zpk2, "0000000000000000");
            if (emret.getRecode() == 0)
            {
                byte pinblock[] = emret.getPinBlockByZPK2();
                msgCur.getETFBody().setChildValue(dstFld, new String(pinblock, 0, pinblock.length));
                return 0;
            } else
            {
                return emret.getRecode();
            }
        }
        catch (Exception e)
        {
            throw new HiException(e);
        }
    }
    
    
    
    public int DecCharPin(HiATLParam argsMap,  HiMessageContext ctx) throws HiException {
    	
    	HiEMClientNative emClientNative = HiEMClientNative.getInstance();
    	String passWd = HiArgUtils.getStringNotNull(argsMap, "PassWord");
    	String zpk = HiArgUtils.getStringNotNull(argsMap, "ZPK");
    	
    	String destFld = argsMap.get("DstFld");
    	Logger log = HiLog.getLogger(ctx.getCurrentMsg());
    	if(StringUtils.isBlank(destFld))
    		destFld = "PWD_PLAIN";
     	
    	// i and j are the first and last pin1 positions, and k and l the same for pin2; i == j
    	// means exactly one pin1 marker.
    	int i = StringUtils.indexOf(passWd, "@pin1#");
    	int j = StringUtils.lastIndexOf(passWd, "@pin1#");
    	
    	int k = StringUtils.indexOf(passWd, "@pin2#");
    	int l = StringUtils.lastIndexOf(passWd, "@pin2#");
    	if(log.isInfoEnabled()){
    		log.info("pin1 i :" + i);
    		log.info("pin1 j :" + j);
    		log.info("pin2 k :" + k);
    		log.info("pin2 l :" + l);
    	}	
    	String decPwd = "";
    	
    	if(i < 0 && j < 0 && k < 0 && l<0){
    		decPwd = passWd;
    		ctx.getCurrentMsg().getETFBody().setChildValue(destFld, decPwd);
    		return 0;
    	}
    	else if(i >= 0 && j >= 0 && i == j){
    		decPwd = passWd;
    		ctx.getCurrentMsg().getETFBody().setChildValue(destFld, decPwd);
    		return 0;
    	}
    	else if(k >= 0 && l >= 0  && k == l){
    		decPwd = passWd;
    		ctx.getCurrentMsg().getETFBody().setChildValue(destFld, decPwd);
    		return 0;
    	}else if(i >= 0 && j >= 0) {
    		String str1 = StringUtils.substring(passWd, 0, i);
    		String pwd =  StringUtils.substring(passWd, i 
    				+ 6, j);
    		String str2 = "";
    		if(k > 0){
    			str2 = StringUtils.substring(passWd, j 
        				+ 6, k);
    		}else{
    			str2 = StringUtils.substring(passWd, j 
        				+ 6);
    		}
    		    		
        	if(log.isInfoEnabled()){
        		log.info("str1:" + str1 );
        		log.info("pin1 pwd length:" + pwd.length());
        		log.info("str2:" + str2 );      		
        	}
        	StringBuffer buf = new StringBuffer();
        	int ret = 0;
        	// The native decryption runs under a lock on the instance fetched at the start, with
        	// both flags set to "1". A nonzero code or a blank result ends the method before
        	// DstFld is written.
        	synchronized(emClientNative){
        		ret = HiEMClientNative.getInstance().EMSoftEnDecNative(zpk,"1", "1", pwd, buf);
        	}
        	if(ret != 0){
        		return ret;
        	}
        	decPwd = buf.toString();
        	if(StringUtils.isBlank(decPwd)){
        		return -1; 
        	}
        	// Newlines and carriage returns are removed and the value is trimmed before it is
        	// placed between the surrounding plain text.
        	decPwd = StringUtils.replace(decPwd, "\n", "");
        	decPwd = StringUtils.replace(decPwd, "\r", "");
        	decPwd = str1 + StringUtils.trim(decPwd) + str2;
    	}	
    	// Runs after the pin1 branch or on its own and appends to decPwd, which is still empty if
    	// no pin1 pair was found.
    	if(k >= 0 && l >= 0){    		
    		String str3 = "";
    		// With a pin1 pair present, the text before the first pin2 marker is already in str2,
    		// so str3 is filled only when there is no pin1 pair; in the example pwd becomes Y and
    		// str4 becomes ef.
    		if(j < 0){
    			str3 = StringUtils.substring(passWd, 0, k);			
        		
    		}
    		
    		String pwd =  StringUtils.substring(passWd, k + 6, l);
    		String  str4 = StringUtils.substring(passWd, 
    				l + 6);
        	if(log.isInfoEnabled()){
        		log.info("str3:" + str3);
        		log.info("pin2 pwd length:" + pwd.length());
        		log.info("str4:" + str4);        		
        	}
        	String decPwd1 = "";
        	StringBuffer buf = new StringBuffer();
        	int ret = 0;
        	synchronized(emClientNative){
        		ret = HiEMClientNative.getInstance().EMSoftEnDecNative(zpk,"1", "1", pwd, buf);
        	}
        	if(ret != 0){
        		return ret;
        	}            	
        	decPwd1 = buf.toString();
        	if(StringUtils.isBlank(decPwd1)){
        		return -1; 
        	} 
        	// Line breaks are removed from the pin2 result, but unlike the pin1 result it is not
        	// trimmed.
        	decPwd1 = StringUtils.replace(decPwd1, "\n", "");
        	decPwd1 = StringUtils.replace(decPwd1, "\r", "");
        	decPwd = decPwd + str3 + decPwd1 + str4;        	
        }   
		ctx.getCurrentMsg().getETFBody().setChildValue(destFld, decPwd);
    	
    	return 0;
    }

}
