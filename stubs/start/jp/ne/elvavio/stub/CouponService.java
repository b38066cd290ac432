package jp.ne.elvavio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the coupon server that the coupon SDK (jp.ne.elvavio.sdk.Elvavio) talks to in
 * development mode, http://uat.coupon-service.example:2929 (stubs/hosts points that name at
 * 127.0.0.1). It makes an RSA key pair when it starts, prints what it receives, and serves:
 * GET /1.0/public-key: the public key (PEM);
 * POST /1.0/coupon/take: the request (base64 of RSA/ECB/PKCS1Padding JSON: uuid, lifetime,
 *   uaid, myid, orientation) gets a coupon for that uuid, {url, code, lifetime, impressions},
 *   while the stock lasts, else {}; a uuid already given keeps its code (lifetime extension);
 * GET /1.0/coupon/UUID/image.png: the coupon's image, a plain shape in a colour of its code;
 * GET /1.0/coupon/UUID/impression: records an impression;
 * POST /1.0/coupon/UUID/bind: the request (same encryption: type, uid, gid, uuid, code)
 *   records the email the coupon is sent to, when the code is the coupon's.
 */
public class CouponService
{
	public static final int PORT = 2929;

	// Coupons left to give (start() sets it), the lifetime given in seconds (0: the one asked for),
	// the coupons given (uuid -> code), the uuids of the takes, the binds (uuid -> email) and the
	// impressions (uuids)
	public static volatile int stock;
	public static volatile long lifetime;
	public static final Map<String, String> coupons = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public static final List<String> takes = new CopyOnWriteArrayList<String>();
	public static final Map<String, String> binds = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public static final List<String> impressions = new CopyOnWriteArrayList<String>();

	private static final Map<String, String> orientations = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private static final SecureRandom random = new SecureRandom();
	private static HttpServer server;
	private static KeyPair keys;

	public static synchronized void start() throws Exception
	{
		if (server != null)
			return;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		stock = 20;
		lifetime = 0;
		coupons.clear();
		takes.clear();
		binds.clear();
		impressions.clear();
		orientations.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/1.0/", CouponService::Handle);
		server.start();
		System.out.println("coupon service: listening on 127.0.0.1:" + PORT);
	}

	public static synchronized void stop()
	{
		if (server == null)
			return;
		server.stop(0);
		server = null;
		System.out.println("coupon service: stopped");
	}

	private static void Handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "127.0.0.1:" + PORT) + "/1.0/coupon/";
		String[] parts = path.split("/");	// "", "1.0", "coupon", uuid, what
		int status = 200;
		String type = "application/json";
		byte[] answer;
		try
		{
			if (method.equals("GET") && path.equals("/1.0/public-key"))
			{
				System.out.println("coupon service: GET public key");
				type = "text/plain";
				answer = ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(keys.getPublic().getEncoded())
					+ "\n-----END PUBLIC KEY-----\n").getBytes(StandardCharsets.US_ASCII);
			}
			else if (method.equals("POST") && path.equals("/1.0/coupon/take"))
				answer = Take(Decrypt(exchange), base).toString().getBytes(StandardCharsets.UTF_8);
			else if (parts.length == 5 && coupons.containsKey(parts[3]))
			{
				String uuid = parts[3];
				if (method.equals("GET") && parts[4].equals("image.png"))
				{
					System.out.println("coupon service: GET image of " + uuid);
					type = "image/png";
					answer = Image(coupons.get(uuid), orientations.get(uuid));
				}
				else if (method.equals("GET") && parts[4].equals("impression"))
				{
					System.out.println("coupon service: impression of " + uuid);
					impressions.add(uuid);
					answer = "{}".getBytes(StandardCharsets.UTF_8);
				}
				else if (method.equals("POST") && parts[4].equals("bind"))
				{
					JSONObject bind = Decrypt(exchange);
					System.out.println("coupon service: bind " + bind);
					if (!bind.getString("type").equals("email") || !bind.getString("uuid").equals(uuid) || !bind.getString("code").equals(coupons.get(uuid)))
						throw new IllegalArgumentException("bind refused: not this coupon's");
					binds.put(uuid, bind.getString("uid"));
					System.out.println("coupon service: coupon " + uuid + " (code " + coupons.get(uuid) + ") sent to " + bind.getString("uid"));
					answer = "{}".getBytes(StandardCharsets.UTF_8);
				}
				else
					throw new IllegalArgumentException("no such request");
			}
			else
			{
				status = 404;
				answer = "{}".getBytes(StandardCharsets.UTF_8);
				System.out.println("coupon service: " + method + " " + path + ": not found");
			}
		}
		catch (Exception e)
		{
			status = 400;
			answer = "{}".getBytes(StandardCharsets.UTF_8);
			System.out.println("coupon service: " + method + " " + path + ": " + e);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}

	// The body: base64 of the JSON encrypted with the public key
	private static JSONObject Decrypt(HttpExchange exchange) throws Exception
	{
		byte[] body = exchange.getRequestBody().readAllBytes();
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		return new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(body)), StandardCharsets.UTF_8));
	}

	// A coupon for the uuid asked for, for the lifetime asked for unless one is set; {} when none is left
	private static JSONObject Take(JSONObject request, String base) throws Exception
	{
		String uuid = request.getString("uuid");
		System.out.println("coupon service: take " + request);
		takes.add(uuid);
		String code = coupons.get(uuid);
		if (code == null)
		{
			if (stock <= 0)
			{
				System.out.println("coupon service: no coupon left to give");
				return new JSONObject();
			}
			stock--;
			code = String.format("%08X", random.nextInt());
			orientations.put(uuid, request.optString("orientation", "landscape"));
			coupons.put(uuid, code);
		}
		JSONObject coupon = new JSONObject();
		coupon.put("url", base + uuid + "/image.png");
		coupon.put("code", code);
		coupon.put("lifetime", lifetime > 0 ? lifetime : request.getLong("lifetime"));
		coupon.put("impressions", new JSONArray().put(base + uuid + "/impression"));
		System.out.println("coupon service: gave coupon " + uuid + " (code " + code + ") for " + coupon.getLong("lifetime") + " s");
		return coupon;
	}

	// A rounded shape in a colour of the code, wide for landscape apps, square for portrait ones
	private static byte[] Image(String code, String orientation) throws IOException
	{
		boolean portrait = "portrait".equals(orientation);
		BufferedImage image = new BufferedImage(portrait ? 440 : 600, portrait ? 440 : 240, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((code.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.9f));
		g.fillRoundRect(0, 0, image.getWidth(), image.getHeight(), 48, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
