/*
 * Converts the single argument's bytes to an uppercase hex string for use as an expression
 * function. Any other argument count raises HiException with code "215110". main runs it once on a
 * sample string and prints the result.
 */
package com.brinofen.em.expr;

import com.brinofen.common.util.HiByteUtil;
import com.brinofen.exception.HiException;

import org.apache.commons.lang.StringUtils;

public class HiExtExpr {
	
	public static String STR2HEX(Object ctx, String[] args) throws HiException
	{
		if(args.length != 1)
			throw new HiException("215110", "STR2HEX");
		
		// getBytes uses the platform default charset, so non-ASCII input can give different hex on
		// different hosts.
		byte[] bytes = args[0].getBytes();
		String ret = HiByteUtil.byteArrayToHex(bytes);
		return StringUtils.upperCase(ret);		
	}
	
	public static void main(String[] args)
	{
		try {
		String res = STR2HEX(null, new String[]{"pay.example"});
		System.out.println("res=" + res );
		} catch(HiException e){
			e.printStackTrace();
		}
	}

}
