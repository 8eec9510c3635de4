import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.html.HtmlPage;

/**
 * 运行器: 在 HtmlUnit (带 applet 的 IE) 中打开页面, 把标准输入的每一行当作页面脚本运行, 打印其返回值
 */
public class OpenPage {

	/**
	 * 像浏览器一样打开页面并启动其中的 applet
	 * @param client HtmlUnit 浏览器
	 * @param path 页面文件路径
	 */
	public static HtmlPage open(WebClient client, String path) throws Exception{
		// Must be set before getPage, so the applet option is already in force while the page
		// loads.
		client.getOptions().setAppletEnabled(true);
		return client.getPage(new File(path).toURI().toURL());
	}

	public static void main(String[] args) throws Exception{
		try(WebClient client = new WebClient(BrowserVersion.INTERNET_EXPLORER)){
			// A relative default is resolved against the working directory.
			HtmlPage page = open(client, args.length > 0 ? args[0] : "example/download.html");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line = null;
			while((line = in.readLine()) != null){
				try{
					// Context.toString gives the script's own string form, so a numeric result of
					// 1 prints as "1", not "1.0".
					System.out.println(Context.toString(page.executeJavaScript(line).getJavaScriptResult()));
				}catch(RuntimeException e){		// 脚本出错: 打印错误, 继续下一行
					System.out.println(e.getMessage());
				}
			}
		}
	}
}
