/*
 * Reconciles locally stored records against a server snapshot and reports back which records are
 * missing or out of date. The constructor unwraps the snapshot's "content" object and runs one
 * comparison per table in a fixed order, advancing SyncProcess progress before each. Each
 * comparison looks up every server record locally by id, deletes local rows the server no longer
 * lists, and appends a section of stale ids with their server lock values to the shared updateStr.
 * SendTB then wraps that buffer into a single 'TB' command and sends it through Network. Any
 * exception stops the sequence, so later tables are neither pruned nor reported and nothing is
 * sent.
 */
package com.obmenia.model;

import com.obmenia.network.Network;
import com.obmenia.network.SyncProcess;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更新数据类
 * 
 */
public class Update {
	/**
	 * Shared buffer that each compare method appends one "'Name':[...]," section to; it is never
	 * cleared, so calling a compare method again on the same instance appends a second section.
	 */
	public StringBuilder updateStr = new StringBuilder();

	/**
	 * Requires a "content" entry whose string form parses as a JSON object; a missing or
	 * unparsable entry throws before any table is touched. Tables missing inside content are
	 * skipped by their own methods.
	 */
	public Update(JSONObject jsra) throws Exception {
		try {
			// Progress rises by 5 before each table, from 5 up to 50 for the bill details, and
			// ends at 52 once the command has been sent.
			SyncProcess.setProcess(0);
			JSONObject json = new JSONObject(jsra.get("content").toString());
			//[1] 区域对比
			SyncProcess.setProcess(5);
			SyncProcess.setProcessMessage("开始对比区域信息");
			// Sections are appended in call order, so this sequence fixes the order of sections
			// inside the TB command.
			updateMhtTableArea(json);
			//[2] 餐台对比
			SyncProcess.setProcess(10);
			SyncProcess.setProcessMessage("开始对比餐台信息");
			updateMhtTable(json);
			//[3] 菜类
			SyncProcess.setProcess(15);
			SyncProcess.setProcessMessage("开始对比菜类信息");
			updateProductCategory(json);
			//[4] 菜品
			SyncProcess.setProcess(20);
			SyncProcess.setProcessMessage("开始对比菜品信息");
			updateProduct(json);
			//[5] 套餐
			SyncProcess.setProcess(25);
			SyncProcess.setProcessMessage("开始对比套餐信息");
			updateProductPackage(json);
			//[6] 套餐分组
			SyncProcess.setProcess(30);
			SyncProcess.setProcessMessage("开始对比套餐分组信息");
			updateProductPackageGroup(json);
			//[7] 多单位信息
			SyncProcess.setProcess(35);
			SyncProcess.setProcessMessage("开始对比多单位信息");
			updateUnit(json);
			//[8] 特殊要求
			SyncProcess.setProcess(40);
			SyncProcess.setProcessMessage("开始对比特殊要求信息");
			updateRejectReason(json);

			//[9]  订单
			SyncProcess.setProcess(45);
			SyncProcess.setProcessMessage("开始对比订单信息");
			updateMhtBill(json);

			//[10] 订单详情
			SyncProcess.setProcess(50);
			SyncProcess.setProcessMessage("开始对比订单详情信息");
			// Both bill detail tables share the progress step 50 set above.
			updateMhtBillProduct(json);
			updateMhtBillProductPackage(json);
			//去参数的","逗号
			SendTB();
			SyncProcess.setProcess(52);
			SyncProcess.setProcessMessage("开始等待写入数据");
		} catch (Exception ex) {
			// Rethrowing unchanged hands the caller the first failure, with the deletions of the
			// tables already processed left in place and no TB command sent.
			throw ex;
		}
	}

	/**
	 * 发送缺少的信息提交
	 */
	public void SendTB() {
		// If every table was skipped, the buffer is empty and CONTENT goes out as an empty object.
		String sn = updateStr.toString();
		if (sn.endsWith(",")) {
			// Example: "'Unit':[],'MhtBill':[]," becomes "'Unit':[],'MhtBill':[]", so the sections
			// form a plain member list inside CONTENT.
			sn = sn.substring(0, sn.length() - 1);
		}
		// The buffer is inserted verbatim, so the command is only well formed if each appended
		// section is; single quotes are used throughout, as in the sections themselves.
		String data = "{'CMD':'TB','CONTENT':{" + sn + "}}";
		// The constructor makes the only call shown; SendTB is public, so a further call resends
		// the same accumulated buffer.
		Network.Send(data);
	}

	/**
	 * 将主键值转换为数字形式，用于拼接删除条件
	 */
	private static String sqlId(Object id) {
		// Normalises an id to a plain decimal number for the not-in lists, e.g. " 0042 " becomes
		// "42". A non-numeric id, or one outside long range, throws NumberFormatException inside
		// the caller's loop, before that table's delete runs.
		return String.valueOf(Long.parseLong(id.toString().trim()));
	}

	/**
	 * 区域对比
	 * 
	 * @param json
	 * @throws Exception
	 */
	public void updateMhtTableArea(JSONObject json) throws Exception {
		JSONArray jsra;
		try {
			// A missing "MhtTableArea" key or a value that is not an array makes this table a
			// no-op: no deletions and no section in updateStr. Every other compare method starts
			// the same way for its own key.
			jsra = new JSONArray(json.get("MhtTableArea").toString());
		} catch (Exception ex) {
			return;
		}
		try {
			StringBuilder updateId = new StringBuilder();
			StringBuilder update = new StringBuilder();
			update.append("'MhtTableArea':[");
			for (int i = 0; i < jsra.length(); i++) {
				JSONObject jsob = new JSONObject(jsra.get(i).toString());
				// This table reads the id with getInt instead of sqlId, so the id must be an
				// integer value and goes into both the lookup and the keep list as an int.
				MHTTableArea sob = ModelBase.db.findById(jsob.getInt("TableAreaId"), MHTTableArea.class);
				// Every server id goes into the keep list whether or not its record is stale, so
				// only rows absent from the snapshot are deleted.
				updateId.append(jsob.getInt("TableAreaId") + ",");
				// A record is reported when it is missing locally or its lock value differs in
				// either direction; equal values mean the local copy matches and nothing is
				// appended.
				if (sob == null || sob.getOptimisticLockField() != jsob.getInt("OptimisticLockField")) {
					update.append("{'TableAreaId':" + jsob.getInt("TableAreaId") + ",'OptimisticLockField':"
							+ jsob.getInt("OptimisticLockField") + "},");
				}
			}
			String deleteid = updateId.toString();
			String updatesn = update.toString();
			// 18 sits just above the 16-character prefix "'MhtTableArea':[", so the trailing comma
			// is cut only once an entry was appended. With no entries the text stays
			// "'MhtTableArea':[" and becomes "'MhtTableArea':[]," below.
			if (updatesn.length() > 18) {
				updatesn = updatesn.substring(0, updatesn.length() - 1);
			}
			String whereclose;
			// An empty server array leaves deleteid empty, so no delete runs and all local rows
			// survive; the section is still appended, as an empty list.
			if (deleteid.length() > 0) {
				whereclose = "TableAreaId not in (" + deleteid.substring(0, deleteid.length() - 1) + ")";
				// [1] 删除多余区域信息
				ModelBase.db.deleteByWhere(MHTTableArea.class, whereclose);
			}
			// This comma separates the section from the next one; SendTB strips the comma left
			// after the last section.
			updatesn += "],";
			updateStr.append(updatesn);
		} catch (Exception ex) {
			// 发生错误终止
			throw ex;
		}
	}

	/**
	 * 餐台对比
	 * 
	 * @param json
	 * @throws Exception
	 */
	public void updateMhtTable(JSONObject json) throws Exception {
		JSONArray jsra;
		try {
			jsra = new JSONArray(json.get("MhtTable").toString());
		} catch (Exception ex) {
			return;
		}
		try {
			StringBuilder updateId = new StringBuilder();
			StringBuilder update = new StringBuilder();
			update.append("'MhtTable':[");
			for (int i = 0; i < jsra.length(); i++) {
				JSONObject jsob = new JSONObject(jsra.get(i).toString());
				// The lookup uses the raw string form of the id, while the keep list gets sqlId's
				// numeric form, so "007" is looked up as "007" but kept as 7.
				MHTTable sob = ModelBase.db.findById(jsob.get("TableId").toString(), MHTTable.class);
				updateId.append(sqlId(jsob.get("TableId")) + ",");
				if (sob == null || sob.getOptimisticLockField() != jsob.getInt("OptimisticLockField")) {
					update.append("{'TableId':" + jsob.get("TableId").toString() + ",'OptimisticLockField':"
							+ jsob.getInt("OptimisticLockField") + "},");
				}
			}
			String deleteid = updateId.toString();
			String updatesn = update.toString();
			// The prefix "'MhtTable':[" is 12 characters; the smallest entry,
			// "{'TableId':1,'OptimisticLockField':0},", adds 38, so the length passes 15 only when
			// at least one entry exists.
			if (updatesn.length() > 15) {
				updatesn = updatesn.substring(0, updatesn.length() - 1);
			}
			String whereclose;
			if (deleteid.length() > 0) {
				// Removes every local row whose TableId is outside the server's list; the ids are
				// numeric after sqlId, so the list needs no quoting.
				whereclose = "TableId not in (" + deleteid.substring(0, deleteid.length() - 1) + ")";
				// [1] 删除多余餐台信息
				ModelBase.db.deleteByWhere(MHTTable.class, whereclose);
			}
			updatesn += "],";
			updateStr.append(updatesn);
		} catch (Exception ex) {
			// 发生错误终止
			throw ex;
		}
	}

	/**
	 * 菜类对比
	 * 
	 * @param json
	 * @throws Exception
	 */
	public void updateProductCategory(JSONObject json) throws Exception {
		JSONArray jsra;
		try {
			jsra = new JSONArray(json.get("ProductCategory").toString());
		} catch (Exception ex) {
			return;
		}
		try {
			StringBuilder updateId = new StringBuilder();
			StringBuilder update = new StringBuilder();
			update.append("'ProductCategory':[");
			for (int i = 0; i < jsra.length(); i++) {
				JSONObject jsob = new JSONObject(jsra.get(i).toString());
				ProductCategory sob = ModelBase.db.findById(
						jsob.get("ProductCategoryId").toString(), ProductCategory.class);
				// If sqlId throws here, this table's deletions never run and every later table is
				// skipped.
				updateId.append(sqlId(jsob.get("ProductCategoryId")) + ",");
				// 如果没有找到对象||找到的数据与本地数据版本不一致
				if (sob == null || sob.getOptimisticLockField() != jsob.getInt("OptimisticLockField")) {
					update.append("{'ProductCategoryId':" + jsob.get("ProductCategoryId").toString() + ",'OptimisticLockField':" + jsob.getInt("OptimisticLockField") + "},");
				}
			}
			String deleteid = updateId.toString();
			String updatesn = update.toString();
			// The prefix "'ProductCategory':[" is 19 characters, below 25, so the comma is removed
			// only after an entry was appended.
			if (updatesn.length() > 25) {
				updatesn = updatesn.substring(0, updatesn.length() - 1);
			}
			String whereclose;
			if (deleteid.length() > 0) {
				whereclose = "productCategoryId not in (" + deleteid.substring(0, deleteid.length() - 1) + ")";
				// [1] 删除多余菜类信息
				ModelBase.db.deleteByWhere(ProductCategory.class, whereclose);
			}
			updatesn += "],";
			updateStr.append(updatesn);
		} catch (Exception ex) {
			// 发生错误终止
			throw ex;
		}
	}

	/**
	 * 菜品对比
	 * 
	 * @param json
	 * @throws Exception
	 */
	public void updateProduct(JSONObject json) throws Exception {
		JSONArray jsra;
		try {
			jsra = new JSONArray(json.get("Product").toString());
		} catch (Exception ex) {
			return;
		}
		try {
			StringBuilder updateId = new StringBuilder();
			StringBuilder update = new StringBuilder();
			update.append("'Product':[");
			for (int i = 0; i < jsra.length(); i++) {
				JSONObject jsob = new JSONObject(jsra.get(i).toString());
				Product sob = ModelBase.db.findById(jsob.get("ProductId").toString(), Product.class);
				// As with every table, a record is kept when its id is present here, even if it is
				// also reported as stale.
				updateId.append(sqlId(jsob.get("ProductId")) + ",");
				if (sob == null || sob.getOptimisticLockField() != jsob.getInt("OptimisticLockField")) {
					update.append("{'ProductId':" + jsob.get("ProductId").toString() + ",'OptimisticLockField':"
							+ jsob.getInt("OptimisticLockField") + "},");
				}
			}
			String deleteid = updateId.toString();
			String updatesn = update.toString();
			// The prefix "'Product':[" is 11 characters, below the threshold of 15.
			if (updatesn.length() > 15) {
				updatesn = updatesn.substring(0, updatesn.length() - 1);
			}
			String whereclose;
			if (deleteid.length() > 0) {
				// 从后台获取到所有数据，本地存在，后台不存在删除所有多余的数据
				whereclose = "ProductId not in (" + deleteid.substring(0, deleteid.length() - 1) + ")";
				// [1] 删除多余菜品信息
				ModelBase.db.deleteByWhere(Product.class, whereclose);
			}
			updatesn += "],";
			updateStr.append(updatesn);
		} catch (Exception ex) {
			// 发生错误终止
			throw ex;
		}
	}

	/**
	 * 套餐对比
	 * 
	 * @param json
	 * @throws Exception
	 */
	public void updateProductPackage(JSONObject json) throws Exception {
		JSONArray jsra;
		try {
			jsra = new JSONArray(json.get("ProductPackage").toString());
		} catch (Exception ex) {
			return;
		}
		try {
			StringBuilder updateId = new StringBuilder();
			StringBuilder update = new StringBuilder();
			update.append("'ProductPackage':[");
			for (int i = 0; i < jsra.length(); i++) {
				JSONObject jsob = new JSONObject(jsra.get(i).toString());
				ProductPackage sob = ModelBase.db.findById(jsob.get("ProductPackageId").toString(),
						ProductPackage.class);
				updateId.append(sqlId(jsob.get("ProductPackageId")) + ",");
				if (sob == null || sob.getOptimisticLockField() != jsob.getInt("OptimisticLockField")) {
					update.append("{'ProductPackageId':" + jsob.get("ProductPackageId").toString()
							+ ",'OptimisticLockField':" + jsob.getInt("OptimisticLockField") + "},");
				}
			}
			String deleteid = updateId.toString();
			String updatesn = update.toString();
			// The prefix "'ProductPackage':[" is 18 characters, below the threshold of 20.
			if (updatesn.length() > 20) {
				updatesn = updatesn.substring(0, updatesn.length() - 1);
			}
			String whereclose;
			if (deleteid.length() > 0) {
				// 从后台获取到所有数据，本地存在，后台不存在删除所有多余的数据
				whereclose = "ProductPackageId not in (" + deleteid.substring(0, deleteid.length() - 1) + ")";
				// [1] 删除多余套餐信息
				ModelBase.db.deleteByWhere(ProductPackage.class, whereclose);
			}
			updatesn += "],";
			updateStr.append(updatesn);
		} catch (Exception ex) {
			// 发生错误终止
			throw ex;
		}
	}

	/**
	 * 套餐分组对比
	 * 
	 * @param json
	 * @throws Exception
	 */
	public void updateProductPackageGroup(JSONObject json) throws Exception {
		JSONArray jsra;
		try {
			jsra = new JSONArray(json.get("ProductPackageGroup").toString());
		} catch (Exception ex) {
			return;
		}
		try {
			StringBuilder updateId = new StringBuilder();
			StringBuilder update = new StringBuilder();
			update.append("'ProductPackageGroup':[");
			for (int i = 0; i < jsra.length(); i++) {
				JSONObject jsob = new JSONObject(jsra.get(i).toString());
				ProductPackageGroup sob = ModelBase.db.findById(
						jsob.get("ProductPackageGroupId").toString(), ProductPackageGroup.class);
				updateId.append(sqlId(jsob.get("ProductPackageGroupId")) + ",");
				if (sob == null || sob.getOptimisticLockField() != jsob.getInt("OptimisticLockField")) {
					update.append("{'ProductPackageGroupId':" + jsob.get("ProductPackageGroupId").toString()
							+ ",'OptimisticLockField':" + jsob.getInt("OptimisticLockField") + "},");
				}
			}
			String deleteid = updateId.toString();
			String updatesn = update.toString();
			// The prefix "'ProductPackageGroup':[" is 23 characters, below the threshold of 25.
			if (updatesn.length() > 25) {
				updatesn = updatesn.substring(0, updatesn.length() - 1);
			}
			String whereclose;
			if (deleteid.length() > 0) {
				// 从后台获取到所有数据，本地存在，后台不存在删除所有多余的数据
				whereclose = "ProductPackageGroupId not in (" + deleteid.substring(0, deleteid.length() - 1) + ")";
				// [1] 删除多余套餐分组信息
				ModelBase.db.deleteByWhere(ProductPackageGroup.class, whereclose);
			}
			updatesn += "],";
			updateStr.append(updatesn);
		} catch (Exception ex) {
			// 发生错误终止
			throw ex;
		}
	}

	/**
	 * 多单位信息
	 * 
	 * @param json
	 * @throws Exception
	 */
	public void updateUnit(JSONObject json) throws Exception {
		JSONArray jsra;
		try {
			jsra = new JSONArray(json.get("Unit").toString());
		} catch (Exception ex) {
			return;
		}

		try {
			StringBuilder updateId = new StringBuilder();
			StringBuilder update = new StringBuilder();
			update.append("'Unit':[");
			for (int i = 0; i < jsra.length(); i++) {
				JSONObject jsob = new JSONObject(jsra.get(i).toString());
				Unit sob = ModelBase.db.findById(jsob.get("UnitId").toString(), Unit.class);
				updateId.append(sqlId(jsob.get("UnitId")) + ",");
				if (sob == null || sob.getOptimisticLockField() != jsob.getInt("OptimisticLockField")) {
					update.append("{'UnitId':" + jsob.get("UnitId").toString() + ",'OptimisticLockField':"
							+ jsob.getInt("OptimisticLockField") + "},");

				}
			}
			String deleteid = updateId.toString();
			String updatesn = update.toString();
			// The prefix "'Unit':[" is 8 characters, below 10, while the smallest entry
			// "{'UnitId':1,'OptimisticLockField':0}," alone is 37, so only a non-empty list loses
			// its last comma.
			if (updatesn.length() > 10) {
				updatesn = updatesn.substring(0, updatesn.length() - 1);
			}
			String whereclose;
			if (deleteid.length() > 0) {
				// 从后台获取到所有数据，本地存在，后台不存在删除所有多余的数据
				whereclose = "UnitId not in (" + deleteid.substring(0, deleteid.length() - 1) + ")";
				// [1] 删除多余单位信息
				ModelBase.db.deleteByWhere(Unit.class, whereclose);
			}
			updatesn += "],";
			updateStr.append(updatesn);
		} catch (Exception ex) {
			// 发生错误终止
			throw ex;
		}
	}

	/**
	 * 特殊要求对比
	 * 
	 * @param json
	 * @throws Exception
	 */
	public void updateRejectReason(JSONObject json) throws Exception {
		JSONArray jsra;
		try {
			jsra = new JSONArray(json.get("RejectReason").toString());
		} catch (Exception ex) {
			return;
		}
		try {
			StringBuilder updateId = new StringBuilder();
			StringBuilder update = new StringBuilder();
			update.append("'RejectReason':[");
			for (int i = 0; i < jsra.length(); i++) {
				JSONObject jsob = new JSONObject(jsra.get(i).toString());
				RejectReason sob = ModelBase.db.findById(jsob.get("RejectReasonId").toString(),
						RejectReason.class);
				// A duplicate id in the server array is listed twice here, which leaves the not-in
				// condition unchanged, and, if stale, is reported twice.
				updateId.append(sqlId(jsob.get("RejectReasonId")) + ",");
				if (sob == null || sob.getOptimisticLockField() != jsob.getInt("OptimisticLockField")) {
					update.append("{'RejectReasonId':" + jsob.get("RejectReasonId").toString()
							+ ",'OptimisticLockField':" + jsob.getInt("OptimisticLockField") + "},");
				}
			}
			String deleteid = updateId.toString();
			String updatesn = update.toString();
			// The prefix "'RejectReason':[" is 16 characters, below the threshold of 18.
			if (updatesn.length() > 18) {
				updatesn = updatesn.substring(0, updatesn.length() - 1);
			}
			String whereclose;
			if (deleteid.length() > 0) {
				// 从后台获取到所有数据，本地存在，后台不存在删除所有多余的数据
				whereclose = "RejectReasonId not in (" + deleteid.substring(0, deleteid.length() - 1) + ")";
				// [1] 删除多余特殊要求信息
				ModelBase.db.deleteByWhere(RejectReason.class, whereclose);
			}
			updatesn += "],";
			updateStr.append(updatesn);
		} catch (Exception ex) {
			// 发生错误终止
			throw ex;
		}
	}

	/**
	 * 订单对比
	 * 
	 * @param json
	 * @throws Exception
	 */
	public void updateMhtBill(JSONObject json) throws Exception {
		JSONArray jsra;
		try {
			jsra = new JSONArray(json.get("MhtBill").toString());
		} catch (Exception ex) {
			return;
		}
		try {
			StringBuilder updateId = new StringBuilder();
			StringBuilder update = new StringBuilder();
			update.append("'MhtBill':[");
			for (int i = 0; i < jsra.length(); i++) {
				JSONObject jsob = new JSONObject(jsra.get(i).toString());
				// Each table's deletions run before the next table is read, so a failure while
				// reading bills leaves all eight earlier tables already pruned.
				MHTBill sob = ModelBase.db.findById(jsob.get("BillId").toString(), MHTBill.class);
				updateId.append(sqlId(jsob.get("BillId")) + ",");
				if (sob == null || sob.getOptimisticLockField() != jsob.getInt("OptimisticLockField")) {
					update.append("{'BillId':" + jsob.get("BillId").toString() + ",'OptimisticLockField':"
							+ jsob.getInt("OptimisticLockField") + "},");
				}
			}
			String deleteid = updateId.toString();
			String updatesn = update.toString();
			// The prefix "'MhtBill':[" is 11 characters, below the threshold of 15.
			if (updatesn.length() > 15) {
				updatesn = updatesn.substring(0, updatesn.length() - 1);
			}
			String whereclose;
			if (deleteid.length() > 0) {
				whereclose = "BillId not in (" + deleteid.substring(0, deleteid.length() - 1) + ")";
				// [1] 删除多余订单信息
				ModelBase.db.deleteByWhere(MHTBill.class, whereclose);
			}
			updatesn += "],";
			updateStr.append(updatesn);
		} catch (Exception ex) {
			// 发生错误终止
			throw ex;
		}
	}

	/**
	 * 订单详情对比
	 * 
	 * @param json
	 * @throws Exception
	 */
	public void updateMhtBillProduct(JSONObject json) throws Exception {
		JSONArray jsra;
		try {
			jsra = new JSONArray(json.get("MhtBillProduct").toString());
		} catch (Exception ex) {
			return;
		}
		try {
			StringBuilder updateId = new StringBuilder();
			StringBuilder update = new StringBuilder();
			update.append("'MhtBillProduct':[");
			for (int i = 0; i < jsra.length(); i++) {
				JSONObject jsob = new JSONObject(jsra.get(i).toString());
				MhtBillProduct sob = ModelBase.db.findById(jsob.get("BillProductId").toString(),
						MhtBillProduct.class);
				updateId.append(sqlId(jsob.get("BillProductId")) + ",");
				if (sob == null || sob.getOptimisticLockField() != jsob.getInt("OptimisticLockField")) {
					update.append("{'BillProductId':" + jsob.get("BillProductId").toString()
							+ ",'OptimisticLockField':" + jsob.getInt("OptimisticLockField") + "},");
				}
			}
			String deleteid = updateId.toString();
			String updatesn = update.toString();
			// The prefix "'MhtBillProduct':[" is 18 characters, below the threshold of 20.
			if (updatesn.length() > 20) {
				updatesn = updatesn.substring(0, updatesn.length() - 1);
			}
			String whereclose;
			if (deleteid.length() > 0) {
				// Unlike the other tables, only rows with isLoca=0 can be deleted; rows with any
				// other isLoca value stay even when the server does not list them.
				whereclose = "BillProductId not in (" + deleteid.substring(0, deleteid.length() - 1)
						+ ") And isLoca=0";
				// [1] 删除多余订单详情信息
				ModelBase.db.deleteByWhere(MhtBillProduct.class, whereclose);
			}
			updatesn += "],";
			updateStr.append(updatesn);
		} catch (Exception ex) {
			// 发生错误终止
			throw ex;
		}
	}

	/**
	 * 订单详情对比
	 * 
	 * @param json
	 * @throws Exception
	 */
	public void updateMhtBillProductPackage(JSONObject json) throws Exception {
		JSONArray jsra;
		try {
			jsra = new JSONArray(json.get("MhtBillProductPackage").toString());
		} catch (Exception ex) {
			return;
		}
		try {
			StringBuilder updateId = new StringBuilder();
			StringBuilder update = new StringBuilder();
			update.append("'MhtBillProductPackage':[");
			for (int i = 0; i < jsra.length(); i++) {
				JSONObject jsob = new JSONObject(jsra.get(i).toString());
				MhtBillProductPackage sob = ModelBase.db.findById(jsob
						.get("BillProductPackageId").toString(), MhtBillProductPackage.class);
				updateId.append(sqlId(jsob.get("BillProductPackageId")) + ",");
				if (sob == null || sob.getOptimisticLockField() != jsob.getInt("OptimisticLockField")) {
					update.append("{'BillProductPackageId':" + jsob.get("BillProductPackageId").toString()
							+ ",'OptimisticLockField':" + jsob.getInt("OptimisticLockField") + "},");
				}
			}
			String deleteid = updateId.toString();
			String updatesn = update.toString();
			// The prefix "'MhtBillProductPackage':[" is 25 characters, below the threshold of 30.
			if (updatesn.length() > 30) {
				updatesn = updatesn.substring(0, updatesn.length() - 1);
			}
			String whereclose;
			if (deleteid.length() > 0) {
				// No isLoca condition applies here, so every package detail row absent from the
				// server list is removed.
				whereclose = "BillProductPackageId not in (" + deleteid.substring(0, deleteid.length() - 1) + ")";
				// [1] 删除多余订单套餐详情信息
				ModelBase.db.deleteByWhere(MhtBillProductPackage.class, whereclose);
			}
			updatesn += "],";
			// This is the last section appended before SendTB strips its trailing comma.
			updateStr.append(updatesn);
		} catch (Exception ex) {
			// 发生错误终止
			throw ex;
		}
	}
}
