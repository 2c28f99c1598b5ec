/*
 * Maps each supported supplier channel to the fixed declare-type codes it accepts, and finds the
 * constant for a given supplier.
 */
package kd.taxc.tsate.formplugin.sbpzgl.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public enum ChannelDeclareTypeSupportEnum {
	YZF(SupplierEnum.YZF, new String[]{"zzsybnsr", "zzsxgmnsr", "qysdsjb",
			"FR0001", "FR0002", "FR0003", "FR0004"}),
	GXSJ(SupplierEnum.GXSJ, new String[]{"zzsybnsr"}),
	/**
	 * ZWY has the longest list: it adds "yhs" and one code read from DeclareTypeEnum when the enum
	 * class initialises.
	 */
	ZWY(SupplierEnum.ZWY, new String[]{"zzsybnsr", "zzsxgmnsr", "qysdsjb",
			"FR0001", "FR0002", "FR0003", "FR0004", "yhs",
			DeclareTypeEnum.FCSCZTDSYS.getCode()});
	private SupplierEnum supplier;
	private String[] declareTypes;
	public SupplierEnum getSupplier() {
		return supplier;
	}

	public String[] getDeclareTypes(){
		return declareTypes;
	}

	ChannelDeclareTypeSupportEnum(SupplierEnum supplier, String[] declareTypes) {
		this.supplier = supplier;
		this.declareTypes = declareTypes;
	}
	
	
	/**
	 * Returns null both for a null supplier and for a supplier with no constant here, so callers
	 * must null-check the result.
	 */
	public static ChannelDeclareTypeSupportEnum valueOfSupplier(SupplierEnum supplier) {
		if(supplier == null) {
			return null;
		}
		for(ChannelDeclareTypeSupportEnum s : values()) {
			if(s.supplier == supplier) {
				return s;
			}
		}
		return null;
		
	}

}
