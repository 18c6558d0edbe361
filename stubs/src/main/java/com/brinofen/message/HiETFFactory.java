// Stand-in for the platform's HiETFFactory.
package com.brinofen.message;

public class HiETFFactory {
	public static HiETF createETF() {
		return new HiETF();
	}
}
