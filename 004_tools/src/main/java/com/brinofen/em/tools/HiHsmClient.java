/*
 * Sends form-style requests to an HTTP service under the /bkg path and turns the text replies into
 * maps. Each of the three request methods builds a "name=value" string, posts it with sendAndRecv,
 * and parses the reply with getValue. A blank port becomes 80. aESDecrypt passes its arguments
 * straight to AESWithJCE. main chains two calls, sending HsmPin's PSWD_CREATE value to decCharPin.
 */
package com.brinofen.em.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ocx.AESWithJCE;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.lang.StringUtils;

public class HiHsmClient {
	public Map decCharPin(String ip, String port, String password)
			throws IOException {
		if (StringUtils.isBlank(port))
			port = "80";
		String sendStr = "LOG_PSWD_ECAP=" + password;

		String url = "http://" + ip + ":" + port + "/bkg" + "/decCharPin";
		String result = sendAndRecv(url, sendStr);
		return getValue(result);
	}

	/*
	 * 转换密文密码
	 */
	public Map hsmTranslateCharPin(String ip, String port, String Zpk1ByPk)
			throws IOException {
		if (StringUtils.isBlank(port))
			port = "80";
		String sendStr = "LOG_PSWD=" + Zpk1ByPk;

		String url = "http://" + ip + ":" + port + "/bkg"
				+ "/hsmTranslateCharPin";
		String result = sendAndRecv(url, sendStr);
		return getValue(result);
	}

	public Map HsmPin(String ip, String port, String pinType,
			String pinBlockByZPK, String accNo) throws IOException {
		if (StringUtils.isBlank(port))
			port = "80";
		// The fields are joined with "&&". sendAndRecv splits on a single "&", and the empty
		// pieces have no '=', so they are skipped. For example, "PIN_TYP=L2&&PIN_BLOCK=&&ACCNO=1"
		// gives three parameters.
		String sendStr = "PIN_TYP=" + pinType + "&&" + "PIN_BLOCK="
				+ pinBlockByZPK + "&&" + "ACCNO=" + accNo;

		String url = "http://" + ip + ":" + port + "/bkg" + "/hsmPin";
		String result = sendAndRecv(url, sendStr);
		return getValue(result);
	}

	public String aESDecrypt(String KeyId, String decryptData) throws Exception {
		return AESWithJCE.getResult(KeyId, decryptData);
	}

	/**
	 * 向服务端发送请求,返回响应内容
	 * 
	 * @param buf
	 *            请求串
	 * @throws IOException
	 */
	public static String sendAndRecv(String url, String buf) throws IOException {
		HttpClientParams params = new HttpClientParams();
		params.setContentCharset("GB2312");

		HttpClient hc = new HttpClient();

		// The read timeout is 120000 ms, which is two minutes.
		params.setSoTimeout(120000);
		hc.setParams(params);

		PostMethod pm = new PostMethod(url);
		pm.addRequestHeader("Content-Type",
				"application/x-www-form-urlencoded;charset=GBK");
		String aParam[] = buf.split("&");
		if (aParam.length == 0)
			return null;

		int z = 0;
		for (int i = 0; i < aParam.length; i++) {
			// Only the first '=' divides the key from the value. The post-increment lets the value
			// start just after it: for "A=B=C", the key is "A" and the value is "B=C".
			z = aParam[i].indexOf('=');
			if (z != -1)
				pm.addParameter(aParam[i].substring(0, z++), aParam[i]
						.substring(z));
		}

		String repMsg = "";

		try {
			// The body is returned whatever the HTTP status is, and the finally block releases the
			// connection even when the request throws.
			hc.executeMethod(pm);
			repMsg = pm.getResponseBodyAsString();
		} finally {
			pm.releaseConnection();
		}

		return repMsg;
	}

	public static Map getValue(String respMsg) {
		// Each comma-separated entry loses one character at each end of its key and value, then
		// its quotes become spaces and are trimmed. For "\"MSG_CD\":\"0000\"", ':' is at index 8,
		// which gives the key MSG_CD and the value 0000. A later duplicate key overwrites an
		// earlier one.
		String resArr[] = StringUtils.split(respMsg, ",");
		Map resMap = new HashMap();
		String data = "", nm = "", val = "";
		int index;
		for (int i = 0; i < resArr.length; i++) {
			data = resArr[i];
			index = StringUtils.indexOf(data, ':');
			nm = StringUtils.substring(data, 1, index - 1);
			val = StringUtils.substring(data, index + 2, data.length() - 1);

			// 替换字符串
			val = val.replace('"', ' ');
			nm = nm.replace('"', ' ');

			// 去除空格
			val = val.trim();
			nm = nm.trim();
			resMap.put(nm, val);
		}
		return resMap;
	}

	public static void main(String[] args) {

		HiHsmClient cli = new HiHsmClient();
		// The bkg.ip and bkg.port system properties override the defaults.
		String ip = System.getProperty("bkg.ip", "203.0.113.10");
		String port = System.getProperty("bkg.port", "80");
		try {
			Map map = cli.HsmPin(ip, port, "L2", "", "13800000000");
			String pla_pwd = (String) map.get("PSWD_SAVED");
			System.out.println(pla_pwd);
			
			String pla_create = (String) map.get("PSWD_CREATE");
			System.out.println(pla_create);
			// 密文转明文
			Map map1 = cli.decCharPin(ip, port, pla_create);
			String pla_psw = (String) map1.get("SMS_INF");
			String msg_cd = (String) map1.get("MSG_CD");
			System.out.println(pla_psw);
			System.out.println(msg_cd);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
