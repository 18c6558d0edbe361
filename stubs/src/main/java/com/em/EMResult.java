// Stand-in for the encryption machine client API com.em: the result of an EMClient call.
package com.em;

public class EMResult {
	int recode;
	byte[] pinBlockByZPK2;
	byte[] mac;
	byte[] data;
	int len;
	byte[] lmkKek;
	byte[] KEK;
	byte[] lmkWk;
	byte[] kekWk;

	public EMResult() {
	}

	public int getRecode() {
		return recode;
	}

	public byte[] getPinBlockByZPK2() {
		return pinBlockByZPK2;
	}

	public byte[] getMac() {
		return mac;
	}

	public byte[] getData() {
		return data;
	}

	public int getLen() {
		return len;
	}

	public byte[] getLmkKek() {
		return lmkKek;
	}

	public byte[] getKEK() {
		return KEK;
	}

	public byte[] getLmkWk() {
		return lmkWk;
	}

	public byte[] getKekWk() {
		return kekWk;
	}
}
