/*
 * 替身 (stand-in): DownloadFileApplet 所请求的 web 应用下载动作不在本项目中, 这是它的一个小替身,
 * 基于 JDK 的 com.sun.net.httpserver, 只监听 127.0.0.1.
 * 启动: java stubs/DownloadServer.java PORT FOLDER
 * 收到 POST 的表单 (UTF-8): 参数 name 为 FOLDER 中的文件时返回该文件 (带 Content-Disposition),
 * 否则返回含 <div id="dtl_btn_msg"> 错误信息的 HTML 页面. 请求接受 gzip 时, 文本响应以 gzip 压缩返回.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DownloadServer {

	public static void main(String[] args) throws Exception{
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try{
				handle(exchange, folder);
			}finally{
				exchange.close();
			}
		});
		server.start();
		System.out.println("DownloadServer listening on http://127.0.0.1:" + port + "/ serving " + folder.getAbsolutePath());
	}

	private static void handle(HttpExchange exchange, File folder) throws IOException{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();		// 解析表单编码的请求参数
		for(String pair : body.split("&")){
			int eq = pair.indexOf('=');
			if(eq > 0){
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		System.out.println("请求参数: " + params);
		System.out.println("Cookie: " + exchange.getRequestHeaders().getFirst("Cookie"));
		String name = params.get("name");
		File file = name == null ? null : new File(folder, name);
		byte[] out;
		String type;
		if(file != null && file.isFile()){		// 返回文件流
			out = Files.readAllBytes(file.toPath());
			type = URLConnection.guessContentTypeFromName(name);
			type = type == null ? "application/octet-stream" : type;
			exchange.getResponseHeaders().set("Content-Disposition",
					"attachment; filename=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
		}else{									// 返回错误提示页面
			String reason = name == null ? "缺少参数 name" : "文件不存在: " + name;
			out = ("<html><body><div id=\"dtl_btn_msg\">" + reason + "</div></body></html>").getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=UTF-8";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if(type.startsWith("text/") && accept != null && accept.contains("gzip")){		// 压缩文本响应
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try(GZIPOutputStream gzip = new GZIPOutputStream(zipped)){
				gzip.write(out);
			}
			out = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(200, out.length);
		try(OutputStream os = exchange.getResponseBody()){
			os.write(out);
		}
	}
}
