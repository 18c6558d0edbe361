-- The sub accounts' province codes that HiEMClient4C.querySubAcProc reads.
CREATE TABLE LPSTSEQ (SUB_AC VARCHAR(32), PROV_CD VARCHAR(8));
