/*
 * Stand-in for the restaurant's POS server (it cannot be had here): a small working server,
 * written from what the waiter pad sends and reads. It loads its restaurant from restaurant.json
 * beside this file, keeps that state in memory and answers from it.
 *
 * Protocol: TCP, UTF-16LE text frames ending in "<EOF>". A connection's first frame is SETLINKTYPE
 * (LinkType 1: long link, which gets UPDATE now and after every change, and the table pushes;
 * LinkType 2: one command, one reply), or TBTP on a bare connection, answered with an 8-byte
 * little-endian length and the photo's bytes. Every change bumps the row's OptimisticLockField.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=posserver.PosServer [-Dexec.args=PORT]
 */
package posserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosServer {
	/** The synced tables, each with the key of its id, in the order the app compares them. */
	static final String[][] TABLES = {
			{ "MhtTableArea", "TableAreaId" }, { "MhtTable", "TableId" },
			{ "ProductCategory", "ProductCategoryId" }, { "Product", "ProductId" },
			{ "ProductPackage", "ProductPackageId" }, { "ProductPackageGroup", "ProductPackageGroupId" },
			{ "Unit", "UnitId" }, { "RejectReason", "RejectReasonId" }, { "MhtBill", "BillId" },
			{ "MhtBillProduct", "BillProductId" }, { "MhtBillProductPackage", "BillProductPackageId" } };

	private final File dir;
	private final JSONObject data;
	private final List<Link> longLinks = new CopyOnWriteArrayList<Link>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	private ServerSocket serverSocket;

	public PosServer(File dataFile) throws IOException, JSONException {
		dir = dataFile.getParentFile();
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		PosServer server = new PosServer(new File("stubs/server/posserver/restaurant.json"));
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 11012);
		System.out.println("POS stand-in listening on 127.0.0.1:" + server.getPort());
	}

	/** Listens on loopback; port 0 takes a free one. */
	public void start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket s = serverSocket.accept();
					sockets.add(s);
					Thread t = new Thread(() -> serve(new Link(s)));
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Stops listening and closes every connection. */
	public void stop() throws IOException {
		serverSocket.close();
		for (Socket s : sockets) {
			s.close();
		}
	}

	// ---- state ----

	public synchronized JSONArray rows(String table) {
		return data.optJSONArray(table);
	}

	public synchronized JSONObject row(String table, Object id) {
		return find(table, idKey(table), id);
	}

	/** Adds or replaces a row (by its id), bumps its version and pushes UPDATE. */
	public synchronized void put(String table, JSONObject row) throws JSONException {
		JSONObject old = row(table, row.get(idKey(table)));
		row.put("OptimisticLockField", old == null ? 1 : old.getInt("OptimisticLockField") + 1);
		if (old != null) {
			remove(table, row.get(idKey(table)), false);
		}
		data.getJSONArray(table).put(row);
		pushUpdate();
	}

	/** Drops a row and pushes UPDATE. */
	public synchronized void remove(String table, Object id) throws JSONException {
		remove(table, id, true);
	}

	private void remove(String table, Object id, boolean push) throws JSONException {
		JSONArray rows = data.getJSONArray(table);
		for (int i = 0; i < rows.length(); i++) {
			if (String.valueOf(rows.getJSONObject(i).get(idKey(table))).equals(String.valueOf(id))) {
				rows.remove(i);
				break;
			}
		}
		if (push) {
			pushUpdate();
		}
	}

	private static String idKey(String table) {
		for (String[] t : TABLES) {
			if (t[0].equals(table)) return t[1];
		}
		throw new IllegalArgumentException(table);
	}

	private static void bump(JSONObject row) throws JSONException {
		row.put("OptimisticLockField", row.getInt("OptimisticLockField") + 1);
	}

	private int nextId(String table) throws JSONException {
		int max = 0;
		JSONArray rows = data.getJSONArray(table);
		for (int i = 0; i < rows.length(); i++) {
			max = Math.max(max, rows.getJSONObject(i).getInt(idKey(table)));
		}
		return max + 1;
	}

	private JSONObject find(String table, String key, Object value) {
		List<JSONObject> found = findAll(table, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	private List<JSONObject> findAll(String table, String key, Object value) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray rows = data.optJSONArray(table);
		for (int i = 0; i < rows.length(); i++) {
			if (String.valueOf(rows.optJSONObject(i).opt(key)).equals(String.valueOf(value))) {
				list.add(rows.optJSONObject(i));
			}
		}
		return list;
	}

	// ---- links ----

	private class Link {
		final Socket socket;
		final ByteArrayOutputStream pending = new ByteArrayOutputStream();

		Link(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(String cmd, String state, Object content) throws IOException {
			JSONObject frame = new JSONObject();
			try {
				frame.put("cmd", cmd).put("state", state).put("content", content == null ? "" : content);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			OutputStream out = socket.getOutputStream();
			out.write((frame.toString() + "<EOF>").getBytes(StandardCharsets.UTF_16LE));
			out.flush();
		}
	}

	private void serve(Link link) {
		try (Socket s = link.socket) {
			InputStream in = s.getInputStream();
			byte[] buf = new byte[8192];
			String text = "";
			int n;
			while ((n = in.read(buf)) != -1) {
				link.pending.write(buf, 0, n);
				byte[] all = link.pending.toByteArray();
				int even = all.length & ~1;
				text += new String(all, 0, even, StandardCharsets.UTF_16LE);
				link.pending.reset();
				link.pending.write(all, even, all.length - even);
				int end;
				while ((end = text.indexOf("<EOF>")) >= 0) {
					String frame = text.substring(0, end);
					text = text.substring(end + 5);
					if (!frame.trim().isEmpty() && !handle(link, new JSONObject(frame))) {
						return;
					}
				}
			}
		} catch (IOException | JSONException e) {
			// the app closed the link, or sent what is not a frame
		} finally {
			longLinks.remove(link);
			sockets.remove(link.socket);
		}
	}

	/** Answers one frame; false when the connection is done. */
	private boolean handle(Link link, JSONObject frame) throws IOException, JSONException {
		String cmd = frame.getString("CMD");
		JSONObject content = frame.optJSONObject("CONTENT");
		if (content == null) {
			content = new JSONObject();
		}
		switch (cmd) {
		case "SETLINKTYPE":
			if (content.optInt("LinkType") == 1) {
				longLinks.add(link);
				synchronized (this) {
					link.send("UPDATE", "SUCCESS", update());
				}
			}
			return true;
		case "TB":
			synchronized (this) {
				link.send("TB", "SUCCESS", tb(content));
			}
			return true;
		case "TBTP":
			sendPhoto(link, content.getJSONArray("ProductPhoto").getJSONObject(0).getString("Photo"));
			return false;
		default:
			JSONObject reply = command(cmd, content, link);
			link.send(cmd, reply.getString("state"), reply.get("content"));
			return true;
		}
	}

	private JSONObject update() throws JSONException {
		JSONObject content = new JSONObject();
		for (String[] t : TABLES) {
			JSONArray list = new JSONArray();
			JSONArray rows = data.getJSONArray(t[0]);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject r = rows.getJSONObject(i);
				list.put(new JSONObject().put(t[1], r.get(t[1])).put("OptimisticLockField", r.get("OptimisticLockField")));
			}
			content.put(t[0], list);
		}
		return content;
	}

	/** The rows asked for, whole, under the table names they were asked under. */
	private JSONObject tb(JSONObject asked) throws JSONException {
		JSONObject content = new JSONObject();
		for (String[] t : TABLES) {
			JSONArray ids = asked.optJSONArray(t[0]);
			if (ids == null) continue;
			JSONArray list = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				JSONObject r = row(t[0], ids.getJSONObject(i).get(t[1]));
				if (r != null) list.put(r);
			}
			content.put(t[0], list);
		}
		return content;
	}

	private void sendPhoto(Link link, String name) throws IOException {
		File f = new File(dir, new File(name).getName());
		byte[] photo = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
		byte[] out = new byte[8 + photo.length];
		for (int i = 0; i < 8; i++) {
			out[i] = (byte) ((long) photo.length >>> (8 * i));
		}
		System.arraycopy(photo, 0, out, 8, photo.length);
		link.socket.getOutputStream().write(out);
		link.socket.getOutputStream().flush();
	}

	private void pushUpdate() {
		for (Link l : longLinks) {
			try {
				l.send("UPDATE", "SUCCESS", update());
			} catch (IOException | JSONException e) {
				longLinks.remove(l);
			}
		}
	}

	private void push(String cmd, JSONObject content) {
		for (Link l : longLinks) {
			try {
				l.send(cmd, "SUCCESS", content.toString());
			} catch (IOException e) {
				longLinks.remove(l);
			}
		}
	}

	private static JSONObject reply(boolean ok, Object content) throws JSONException {
		return new JSONObject().put("state", ok ? "SUCCESS" : "FAIL").put("content", content);
	}

	// ---- commands ----

	private synchronized JSONObject command(String cmd, JSONObject c, Link link) throws JSONException {
		switch (cmd) {
		case "DL":
			JSONArray users = data.getJSONArray("Users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				if (u.getString("UserName").equals(c.optString("UserName"))) {
					return u.getString("Password").equals(c.optString("Password")) ? reply(true, "")
							: reply(false, "密码错误");
				}
			}
			return reply(false, "用户不存在");
		case "DJXX":
			return reply(true, new JSONObject().put("ShopName", data.getString("ShopName")));
		case "SDJS":
			return lock(c);
		case "ZC":
			return giveOrReturn(c, "GiveCount");
		case "TC":
			return giveOrReturn(c, "ReturnCount");
		case "DC":
		case "DCTC":
			return order(c);
		default:
			return reply(false, "unknown command " + cmd);
		}
	}

	private JSONObject lock(JSONObject c) throws JSONException {
		JSONObject table = find("MhtTable", "Code", c.optString("MhtTableCode"));
		if (table == null) {
			return reply(false, "餐台不存在");
		}
		table.put("IsLocked", c.getInt("IsLocked"));
		table.put("PosSiteName", c.optString("DeviceCode"));
		bump(table);
		push("TABLELOCKEDCHANGED", new JSONObject().put("TableId", table.get("TableId"))
				.put("IsLocked", c.getInt("IsLocked")).put("DeviceCode", c.optString("DeviceCode")));
		pushUpdate();
		return reply(true, "");
	}

	private JSONObject giveOrReturn(JSONObject c, String key) throws JSONException {
		JSONObject line = row("MhtBillProduct", c.opt("BillProductId"));
		if (line == null) {
			return reply(false, "品项不存在");
		}
		double count = Double.parseDouble(c.getString(key));
		double left = line.getDouble("Quantity") - line.getDouble("GiveCount") - line.getDouble("ReturnCount");
		if (count <= 0 || count > left) {
			return reply(false, "数量超出可操作数量");
		}
		line.put(key, line.getDouble(key) + count);
		bump(line);
		refreshFees(row("MhtBill", line.get("BillId")));
		pushUpdate();
		return reply(true, "");
	}

	private void refreshFees(JSONObject bill) throws JSONException {
		double total = 0;
		for (JSONObject l : findAll("MhtBillProduct", "BillId", bill.get("BillId"))) {
			total += l.getDouble("Price") * (l.getDouble("Quantity") - l.getDouble("GiveCount") - l.getDouble("ReturnCount"));
		}
		bill.put("TotalFee", total).put("NeedPayFee", total);
		bump(bill);
	}

	/** DC and DCTC: checks the table and every line first, then adds the lines to the table's bill. */
	private JSONObject order(JSONObject c) throws JSONException {
		JSONObject table = find("MhtTable", "Code", c.optString("MhtTableCode"));
		if (table == null) {
			return reply(false, "餐台不存在: " + c.optString("MhtTableCode"));
		}
		JSONArray lines = c.getJSONArray("MhtBillProduct");
		List<JSONObject> products = new ArrayList<JSONObject>();
		for (int i = 0; i < lines.length(); i++) {
			JSONObject l = lines.getJSONObject(i);
			JSONObject product = find("Product", "Code", l.optString("ProductCode"));
			if (product == null) {
				return reply(false, "菜品不存在: " + l.optString("ProductCode"));
			}
			JSONObject unit = row("Unit", l.opt("UnitId"));
			if (unit == null || !String.valueOf(unit.get("ProductId")).equals(String.valueOf(product.get("ProductId")))) {
				return reply(false, "单位不符: " + product.getString("Name"));
			}
			products.add(product);
		}
		JSONObject bill = find("MhtBill", "TableId", table.get("TableId"));
		if (bill == null) {
			bill = new JSONObject().put("BillId", nextId("MhtBill"))
					.put("BillTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
					.put("BillNote", c.optString("BillNote")).put("TableId", table.get("TableId"))
					.put("TotalFee", 0).put("Persons", c.optInt("Persons")).put("WeixinUserId", "")
					.put("NeedPayFee", 0).put("OptimisticLockField", 0);
			data.getJSONArray("MhtBill").put(bill);
		}
		for (int i = 0; i < lines.length(); i++) {
			JSONObject l = lines.getJSONObject(i);
			JSONArray reasons = l.optJSONArray("RejectReasonCode");
			String spec = reasons != null && reasons.length() > 0 ? reasons.getJSONObject(0).optString("RejectReasonCode") : "";
			double price = l.has("Price") ? Double.parseDouble(l.getString("Price")) : row("Unit", l.get("UnitId")).getDouble("Price");
			data.getJSONArray("MhtBillProduct").put(new JSONObject().put("BillProductId", nextId("MhtBillProduct"))
					.put("BillId", bill.get("BillId")).put("ProductId", products.get(i).get("ProductId"))
					.put("ProductCode", l.getString("ProductCode")).put("UnitId", l.get("UnitId"))
					.put("Quantity", l.getDouble("Quantity")).put("Price", price).put("GiveCount", 0)
					.put("ReturnCount", 0).put("Tastes", l.optString("Taste")).put("SpecRequest", spec)
					.put("AddCheckDate", l.optString("AddCheckDate")).put("BillProductStatus", l.optInt("BillProductStatus"))
					.put("OptimisticLockField", 1));
		}
		refreshFees(bill);
		if (table.getInt("TableStatus") != 2) {
			table.put("TableStatus", 2);
			bump(table);
			JSONArray billLines = new JSONArray(findAll("MhtBillProduct", "BillId", bill.get("BillId")));
			push("TABLESTATUSCHANGED", new JSONObject().put("TableId", table.get("TableId")).put("TableStatus", 2)
					.put("MhtBill", bill).put("MhtBillProduct", billLines).put("MhtBillProductPackage", "null"));
		}
		pushUpdate();
		return reply(true, "");
	}
}
