package com.fc.seltetia.model;

/**
 * 存储 倒计时任务可执行状态扫描结果
 */
public class tagScanRecord
{
	/**
	 * localTime is kept as a String, so comparing scan times needs parsing.
	 */
	public String localTime; //当前扫描时间
	public boolean isScanSign; //立即认领状态
	public boolean isScanHigh; //试玩认领状态
	public boolean isScanLarge; //大任务认领状态
}
