/*
 * Serializable holder of MAC-generation settings, all kept as public strings, whose field names
 * match the parameters of the HsmMACGen methods.
 */
package com.brinofen.em.atc;

import java.io.Serializable;

public class HiHsmInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public String MkVer;               //密钥状态标识，为0时密钥用于加密
   public String MkIndex;             //主密钥索引
   public String MkDvsNum;            //密钥分散次数，0-not use，1-used
   public String MkDvsData;           //密钥分散源或分散常数
   public String GCKEY_Flag;          //填充方式:0---不填充;1---ECBC填充计算;2---CBC填充计算;3---结果使用填充后最可右边8字节
   public String GCDATA;              //要分散的密句或分散密钥的掩码
   public String MacIvData;           //MAC指令输入向量长度为8个字节，规则如下: 所有字节的0~7位都置为假定密钥值  
}
