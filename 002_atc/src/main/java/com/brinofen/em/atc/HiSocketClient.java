/*
 * Sends a message to the first reachable host:port among one or more addresses and returns the
 * reply as a new message. The String overload splits on ";" and the list overload converts to an
 * array, and both hand off to the array overload. That overload tries the addresses in order,
 * writes the message text through HiSocketUtil, reads the reply, and closes the socket when done.
 */
package com.brinofen.em.atc;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.protocol.tcp.HiSocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class HiSocketClient {

	public HiSocketClient() {
	}

	public static HiMessage sendRecv(String addr, HiMessage msg)
			throws HiException {
		// For example, "h1:9000;h2:9001" becomes two addresses, while a lone address is wrapped in
		// a one-element array.
		if (addr.indexOf(";") != -1)
			return sendRecv(StringUtils.split(addr, ";"), msg);
		else
			return sendRecv(new String[] { addr }, msg);
	}

	public static HiMessage sendRecv(ArrayList addrList, HiMessage msg)
			throws HiException {
		return sendRecv(
				(String[]) addrList.toArray(new String[0]), msg);
	}

	public static HiMessage sendRecv(String addrList[], HiMessage msg)
			throws HiException {
		int i = 0;
		Logger log = HiLog.getLogger(msg);
		Socket client = null;
		// Collects every address tried, comma-joined, for the error raised when none connects.
		StringBuffer tmp = new StringBuffer();
		for (i = 0; i < addrList.length; i++) {
			tmp.append(addrList[i]);
			if (i != addrList.length - 1)
				tmp.append(",");
			String tmps[] = StringUtils.split(addrList[i], ":");
			// "host:9000" splits into two parts; "host" or "h:1:2" throws 231208 at once, so later
			// addresses are not tried.
			if (tmps.length != 2)
				throw new HiException("231208", "invalid address:["
						+ addrList[i] + "]");
			try {
				client = new Socket(tmps[0], NumberUtils.toInt(tmps[1]));
			} catch (IOException e) {
				log.info("connect address:[" + addrList[i] + "] failure", e);
				if (client != null) {
					try {
						client.close();
						client = null;
					} catch (IOException e1) {
					}
				}
				continue;
			}
			// Stops at the first successful connection.
			break;
		}
		// Still null only when every connect failed or the list was empty.
		if (client == null)
			throw new HiException("231208", tmp.toString());
		try {
			HiSocketUtil.write(client.getOutputStream(), msg.toString()
					.getBytes(), 8);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			HiSocketUtil.read(client.getInputStream(), baos, 8);
			return new HiMessage(baos.toString());
		} catch (IOException e) {
			throw new HiException("231201", client.toString(), e);
		} finally {
			// Runs after both success and failure, so the socket is closed either way.
			try {
				client.close();
				client = null;
			} catch (IOException e) {
			}
		}
	}
}
