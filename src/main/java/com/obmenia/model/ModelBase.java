package com.obmenia.model;

import net.tsz.afinal.FinalDb;

/**
 * 数据库访问入口: MyApplication 创建后由所有模型共用
 */
public class ModelBase {
	public static FinalDb db;
}
