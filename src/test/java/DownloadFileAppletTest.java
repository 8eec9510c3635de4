import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 通过 example/download.html 在 HtmlUnit 中像页面脚本一样调用 DownloadFileApplet
 */
public class DownloadFileAppletTest {

	@TempDir
	static Path dir;
	private static WebClient client;
	private static HtmlPage page;
	private static String loadOutput;		// 打开页面并首次调用 applet 时 applet 打印的内容
	private static Object firstCall;		// 页面脚本首次调用 applet 的结果

	@BeforeAll
	static void openPage() throws Exception{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The applet prints to System.out, so output is sent to buf while the page opens and the
		// first call runs; autoflush makes sure nothing is left buffered.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try{
			client = new WebClient(BrowserVersion.INTERNET_EXPLORER);
			page = OpenPage.open(client, "example/download.html");
			// This call is what makes the applet start, so it has to happen while output is still
			// redirected.
			firstCall = run("typeof applet.readFile");		// 首次调用时浏览器才启动 applet
		}finally{
			System.setOut(out);
		}
		loadOutput = buf.toString("UTF-8");
	}

	@AfterAll
	static void closePage(){
		client.close();
	}

	/** 在页面中运行脚本, applet 为页面上的 DownloadFileApplet */
	private static Object run(String script){
		// Each script declares applet again, so a test does not depend on a variable left behind
		// by an earlier script.
		return page.executeJavaScript("var applet = document.getElementById('downloader'); " + script).getJavaScriptResult();
	}

	private static String path(String name){
		return dir.resolve(name).toString();
	}

	@Test
	void loadsInPage(){
		assertTrue(loadOutput.contains("初始化 DownloadFileApplet"));
		assertEquals("function", firstCall);
	}

	@Test
	void isFileExistsOnlyForFiles() throws Exception{
		Files.write(dir.resolve("exists.txt"), new byte[]{1});
		// Only a regular file counts: the test expects false both for a directory and for a path
		// that does not exist.
		assertEquals(true, run("applet.isFileExists('" + path("exists.txt") + "')"));
		assertEquals(false, run("applet.isFileExists('" + dir + "')"));
		assertEquals(false, run("applet.isFileExists('" + path("missing.txt") + "')"));
	}

	@Test
	void readFileReadsGbkLines() throws Exception{
		Files.write(dir.resolve("read.txt"), "第一行\n第二行 abc\n".getBytes("GBK"));
		// The file is GBK, and every line is followed by the separator token, the last line too; a
		// missing file gives null.
		assertEquals("第一行_SINOBESTCRLF_第二行 abc_SINOBESTCRLF_", run("applet.readFile('" + path("read.txt") + "')"));
		assertNull(run("applet.readFile('" + path("missing.txt") + "')"));
	}

	@Test
	void writeFileWritesGbkLines() throws Exception{
		// The applet returns 1 on success and writes each array element followed by the platform
		// line separator, encoded as GBK.
		assertEquals(1, ((Number) run("applet.writeFile('" + path("write.txt") + "', ['甲乙', '丙 d'])")).intValue());
		String n = System.lineSeparator();
		assertArrayEquals(("甲乙" + n + "丙 d" + n).getBytes("GBK"), Files.readAllBytes(dir.resolve("write.txt")));
		// A parent directory that does not exist is not created here, so the write gives -1.
		assertEquals(-1, ((Number) run("applet.writeFile('" + path("no/such/write.txt") + "', ['x'])")).intValue());
	}

	@Test
	void deleteFileThenNoSuchFile() throws Exception{
		Files.write(dir.resolve("delete.txt"), new byte[]{1});
		assertEquals(1, ((Number) run("applet.deleteFile('" + path("delete.txt") + "')")).intValue());
		assertFalse(Files.exists(dir.resolve("delete.txt")));
		// Deleting a file that is already gone gives 0, not -1.
		assertEquals(0, ((Number) run("applet.deleteFile('" + path("delete.txt") + "')")).intValue());
	}

	/** 在页面上填写要下载的文件名与保存路径, 调用 download() */
	private static int download(String name, String savePath){
		// download() takes its file name and save path from the page's name and filePath fields,
		// so both are filled in before the call.
		return ((Number) run("document.getElementById('name').value = '" + name + "'; "
				+ "document.getElementById('filePath').value = '" + savePath + "'; applet.download()")).intValue();
	}

	/** 在页面 url 参数所指的端口上启动下载服务器替身, 输出写入 log */
	private static Process startServer(Path folder, Path log) throws Exception{
		DomElement url = page.querySelector("#downloader param[name=url]");
		// The stub has to listen on the port the applet posts to, so that port is read from the
		// applet's url parameter.
		int port = new URL(url.getAttribute("value")).getPort();
		Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/DownloadServer.java", String.valueOf(port), folder.toString())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// The loop polls up to 300 times, 100 ms apart, which is about 30 seconds. ISO_8859_1
		// decodes any byte, so non-ASCII text in the log cannot make the read fail.
		for(int i = 0; i < 300 && !Files.readString(log, StandardCharsets.ISO_8859_1).contains("listening"); i++){
			assertTrue(server.isAlive(), "下载服务器替身未能启动");
			Thread.sleep(100);
		}
		return server;
	}

	@Test
	void downloadSavesServedFiles() throws Exception{
		Path served = Files.createDirectories(dir.resolve("served"));
		byte[] binary = new byte[10000];	// 大于一次读取的块
		new Random(7).nextBytes(binary);
		Files.write(served.resolve("data.bin"), binary);
		Files.write(served.resolve("报表.txt"), "中文内容".getBytes(StandardCharsets.UTF_8));	// 文本, 替身以 gzip 返回
		Path log = dir.resolve("server.log");
		Process server = startServer(served, log);
		try{
			for(String name : new String[]{"data.bin", "报表.txt"}){
				// The path is, for example, saved/data.bin/data.bin, so download has to create two
				// directory levels.
				String saved = path("saved/" + name + "/" + name);		// 保存目录尚不存在
				assertEquals(1, download(name, saved));
				assertArrayEquals(Files.readAllBytes(served.resolve(name)), Files.readAllBytes(Paths.get(saved)));
			}
		}finally{
			// waitFor makes sure the process has ended, so its log is complete and the port is
			// free for the next server.
			server.destroyForcibly().waitFor();
		}
		String cookie = "Cookie: JSESSIONID=" + run("getSessionId()");
		// The stub logs one Cookie line per request, so two matching lines mean both downloads
		// carried the page's session id.
		assertEquals(2, Files.readString(log, StandardCharsets.ISO_8859_1).lines().filter(cookie::equals).count());
	}

	@Test
	void downloadFailuresGoToOnFail() throws Exception{
		// msg is cleared so the check below can only see text written by this download.
		run("document.getElementById('msg').textContent = ''");
		// No server is listening on the port here, so the connection is refused. The applet
		// reports the exception text in msg and creates no directory.
		assertEquals(-1, download("data.bin", path("refused/data.bin")));	// 服务器未启动
		assertTrue(run("document.getElementById('msg').textContent").toString().startsWith("java.net.ConnectException"));
		assertFalse(new File(path("refused")).exists());

		Process server = startServer(Files.createDirectories(dir.resolve("empty")), dir.resolve("empty.log"));
		try{
			assertEquals(-1, download("没有.txt", path("missing/没有.txt")));	// 服务器上没有该文件, 错误页面以 gzip 返回
			// The message comes from the error page that the stub sends back as gzip.
			assertEquals("文件不存在: 没有.txt", run("document.getElementById('msg').textContent"));
			assertFalse(new File(path("missing")).exists());
		}finally{
			server.destroyForcibly().waitFor();
		}
	}
}
