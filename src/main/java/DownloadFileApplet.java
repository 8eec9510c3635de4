/*
 * Downloads a file over an HTTP POST into a path on the local disk, driven from the page's
 * JavaScript, and also offers local file helpers. download() first runs getParameters(), which
 * reads applet parameters and calls page functions to get a session id, the form body and the save
 * path into shared fields. It then posts the body: a response with Content-Disposition is
 * streamed, decompressed if needed, into the file, while any other response is scanned for an
 * error message that goes to the page's onFail function. readFile, writeFile, deleteFile and
 * isFileExists work on local paths independently of the download fields, reading and writing text
 * as GBK.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import netscape.javascript.JSObject;

public class DownloadFileApplet extends Applet{
	
	private String url = null;				// 请求的URL
	private String paramsString = null;		// 请求参数
	private String myxxid = null;			// HttpSession ID
	private String filePath = null;			// 下载文件保存到用户机器上的路径及文件名
	private static final int blockSize = 4096;			// 每次读取文件大小
	private String onGetParams = null;		// js中获取请求参数的方法
	private String onGetmyxxid = null;		// 获取HttpSession主键的方法
	private String onFail = null;			// 下载失败的处理函数
	private JSObject window = null;
	/**
	 * Separates the request body from the save path in the string built by the page; e.g.
	 * "a=1&b=2_SINOBESTFILEPATHDIVIDER_C:/out.xls" gives paramsString "a=1&b=2" and filePath
	 * "C:/out.xls".
	 */
	private final String DIVIDER = "_SINOBESTFILEPATHDIVIDER_";
	/**
	 * Kept as a field so the finally block in download() can disconnect it whichever way the
	 * method exits.
	 */
	private HttpURLConnection con;
	static {			// 去掉安全限制, 访问本地文件
		System.setSecurityManager(null);
	}
	public DownloadFileApplet(){
		
	}

	@Override
	public void init() {
		System.out.println("初始化 DownloadFileApplet");
	}

	/**
	 * 初始化下载所需参数
	 */
	public void getParameters(){
		// url and the three callback names are overwritten on every call, but myxxid, paramsString
		// and filePath keep earlier values when their callbacks are not set.
		System.out.println("获取参数：");
		url = getParameter("url");									// 请求的URL
		window = JSObject.getWindow(this);
		onGetParams  = getParameter("onGetParams");					// js中获取请求参数的方法
		onFail = getParameter("onFail");							// 下载失败的处理函数
		onGetmyxxid = getParameter("onGetmyxxid");					// 获取HttpSession主键的方法
		System.out.println("url: " + url);
		System.out.println("onGetParams: " + onGetParams);
		System.out.println("onFail: " + onFail);
		System.out.println("onGetmyxxid: " + onGetmyxxid);
		if(onGetmyxxid != null){									// 如果设置了onGetmyxxid则运行js中的onGetmyxxid函数, 得到myxxid
			// A null result from the page function makes toString() throw, which download()
			// reports through onFail and turns into -1.
			myxxid = window.call(onGetmyxxid).toString();			// 取得JSESSIONID
			System.out.println("myxxid: " + myxxid);
		}
		if(null != onGetParams){									// 如果设置了onGetParams则运行该函数, 得到请求模块所需参数
			// The onGetParams value is spliced in as a function name, and its result is passed to
			// the page's downloadAppletGetRquestString, whose string must contain DIVIDER.
			String str = window.eval("javascript:downloadAppletGetRquestString(" + onGetParams + "())").toString();	// 取得请求参数连接字符串
			// Without the divider the array has one element and parts[1] throws
			// ArrayIndexOutOfBoundsException, which download() turns into -1.
			String[] parts = str.split(DIVIDER);
			paramsString = parts[0];
			filePath = parts[1];
			System.out.println("paramsString: " + paramsString);
			System.out.println("filePath: " + filePath);
		}
	}

	/**
	 * 下载文件主方法
	 */
	public int download(){
		// Returns 1 once the file is written, and -1 for an error page or any exception; both
		// failure paths pass a message to onFail if it is set.
		try{
			getParameters();		// 初始化下载所需参数
			con = (HttpURLConnection) new URL(url).openConnection();	// 打开url连接
			con.setRequestMethod("POST");							// 发送POST请求
			con.setDoInput(true);  
			con.setDoOutput(true); 
			con.setUseCaches(false);								// 不使用缓存
			con.setRequestProperty("Accept", "*/*");				// 接收任意数据类型
			con.setRequestProperty("Accept-Language","zh-cn");		// 设置本地语言为中文
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");	// 设置数据类型为表单编码
			con.setRequestProperty("Accept-Encoding", "gzip, deflate");	// 设置编码方式
			con.setRequestProperty("Connection", "Keep-Alive");		// 设置Connection长连接
			con.setRequestProperty("Cache-Control", "no-cache");	// 不允许缓存
			con.setRequestProperty("Pragma", "no-cache");			// 不允许缓存
			if(null != myxxid && !"".equals(myxxid)){
				con.setRequestProperty("Cookie", "JSESSIONID=" + myxxid);	// 设置SessionId
			}
			
			// If onGetParams was never set, paramsString is null and this throws, so the download
			// fails through the catch block.
			byte[] paramsBytes = paramsString.getBytes("utf-8");		// 转换为utf-8字节， 否则带中文的参数服务器无法识别
			int plength = paramsBytes.length;							// 求请求参数字节数
			con.setRequestProperty("Content-Length", String.valueOf(plength));	// 设置数据总长度, 单位：字节
			// Must be set before connect(); the stream then accepts exactly plength bytes, which
			// the single write below supplies.
			con.setFixedLengthStreamingMode(plength);				// fixedLengthStreamingMode设置为请求数据的长度
			con.connect(); 
			
			OutputStream dos = con.getOutputStream();				// 打开输出流
			dos.write(paramsBytes);									// 将utf-8编码后的字节数组写入输出流
			dos.flush();									// 发送输出流
			dos.close();									// 关闭输出流
			
			printResponseHeader(con); 					// 打印响应头部
			System.out.println("\n");
			// Only the presence of this header decides whether the body is treated as the file or
			// as an HTML error page.
			String contentDisposition = con.getHeaderField("Content-Disposition");		// 获取响应头部内容
			if(contentDisposition != null){				// 如果header字段里有contentDisposition, 则说明返回的是文件流, 否则返回的是错误提示页面
				byte[] bytes = new byte[blockSize];			// 读取文件缓冲区
				InputStream dis = getResponseStream(con);		// 打开输入流
				int byteCount = 0;							// 每次读取的字节数
				int totalCount = 0;							// 文件总字节数

				// getParentFile() is null for a bare file name, and the file is then created
				// relative to the working directory.
				File f = new File(filePath).getParentFile();	// 创建文件保存路径目录
				if(f != null && !f.exists()){
					System.out.println("创建目录: " + f.getPath());
					f.mkdirs();
					System.out.println("创建目录成功");
				}
				// false truncates any existing file at filePath instead of appending.
				FileOutputStream fos = new FileOutputStream(filePath, false);	// 创建文件输出流
				try{
					// Copies in blocks of up to 4096 bytes; totalCount counts bytes after
					// decompression, since dis may wrap a gzip or deflate stream.
					while (-1 != (byteCount = dis.read(bytes, 0, blockSize))){		// 将文件数据写入文件
						fos.write(bytes, 0, byteCount);
						fos.flush();
						totalCount += byteCount;
					}
				}finally{
					fos.close();								// 关闭文件输出流
				}
				System.out.println("下载成功\n文件名称: " + filePath + "\n文件大小: " + totalCount + "字节");
				return 1;
			}else{
				String responseBody = printResponseBody(con);	// 打印响应Body内容
				
				// e.g. a body containing <div id="dtl_btn_msg"> No data </div> gives posBegin just
				// after the tag, posEnd at the next </div>, and errorMsg "No data".
				int posBegin = responseBody.indexOf("<div id=\"dtl_btn_msg\">");	// 截取错误信息内容
				if(-1 != posBegin){
					posBegin += "<div id=\"dtl_btn_msg\">".length();
				}
				// When the tag is missing, posBegin stays -1; indexOf treats it as 0, but the
				// check below still falls back to the default message.
				int posEnd = responseBody.indexOf("</div>", posBegin);		// 截取错误信息内容
				String errorMsg = null;
				if(-1 != posBegin && -1 != posEnd){
					errorMsg = responseBody.substring(posBegin, posEnd).trim();	// 提取错误消息
				}else{
					errorMsg = "下载失败";
				}
				if(onFail != null){			// 如果onFail函数有设置
					window.call(onFail, errorMsg);		// 调用js中的onFail函数，并传递错误信息参数
				}
			}
		}catch(Exception e){	// 出错执行的方法
			System.err.println("下载文件出错");
			e.printStackTrace();
			if(onFail != null){
				window.call(onFail, e.toString());
			}
			return -1;
		}finally{
			if(con != null){
				con.disconnect();									// 断开连接, 释放资源
			}
		}
		// Reached only after the error-page branch, since success returns 1 and exceptions return
		// -1.
		return -1;
	}

	/**
	 * 将简单的JSON字符串解析为键值对
	 * @param str JSON字符串
	 * @return 键值对
	 */
	private Map<String, String> JSONStr2Map(String str){
		// Counts double quotes: the 1st and 2nd bound a key, the 3rd and 4th its value, then the
		// count resets; e.g. {"a":"1","b":"2"} gives a=1 and b=2, while unquoted values or escaped
		// quotes shift the pairing.
		Map<String, String> rtn = new HashMap<String, String> ();
		int count = 0;
		int keyBegin = 0;
		int keyEnd = 0;
		int valueBegin = 0;
		int valueEnd = 0;
		String key = null;
		String value = null;
		int len = str.length();
		for(int i = 0; i < len; i++){
			if('"' == str.charAt(i)){
				count++;
				if(1 == count){
					keyBegin = i + 1;
				}else if(2 == count){
					keyEnd = i;
					key = str.substring(keyBegin, keyEnd);
				}else if(3 == count){
					valueBegin = i + 1;
				}else if(4 == count){
					count = 0;
					valueEnd = i;
					value = str.substring(valueBegin, valueEnd);
					rtn.put(key, value);
				}
			}
		}
		return rtn;
	}
	/**
	 * 取得并打印服务器返回的响应头部的内容
	 * @param con Url连接对象
	 */
	private void printResponseHeader(HttpURLConnection con) throws Exception{
		System.out.println("响应头部:\n");
		// The timing spans getHeaderField(0), which returns the status line and waits for the
		// response headers to arrive.
		long begin = (new Date()).getTime();	// 取得当前系统毫秒数
		System.out.println(con.getHeaderField(0));
		long end = (new Date()).getTime();		// 取得当前系统毫秒数
		// Stops at the first index whose value is null, which ends the header list.
		for(int headCount = 1; con.getHeaderField(headCount) != null; headCount++){	// 打印响应头部，0索引除外
			System.out.println(con.getHeaderFieldKey(headCount) + ": " + con.getHeaderField(headCount));
		}
		System.out.println("等待服务器回应Header耗时： " + (end - begin) + "毫秒");
	}

	/**
	 * 打开响应输入流, 按响应头部的Content-Encoding解压
	 * @param con Url连接对象
	 * @return 解压后的输入流
	 */
	private InputStream getResponseStream(HttpURLConnection con) throws Exception{
		InputStream dis = con.getInputStream();
		// The comparison ignores case, and a null Content-Encoding falls through to the raw
		// stream.
		if("gzip".equalsIgnoreCase(con.getContentEncoding())){
			return new GZIPInputStream(dis);
		}else if("deflate".equalsIgnoreCase(con.getContentEncoding())){
			return new InflaterInputStream(dis);
		}
		return dis;
	}

	/**
	 * 取得并打印服务器返回的响应Body的内容
	 * @param con Url连接对象
	 * @return 响应内容
	 */
	private String printResponseBody(HttpURLConnection con) throws Exception{
		long begin = (new Date()).getTime();						// 取得当前系统毫秒数
		InputStream dis = getResponseStream(con);					// 打开输入流
		BufferedReader br = new BufferedReader(new InputStreamReader(dis, "utf-8"));	// 声明缓冲读取器，并指定编码方式, 避免中文乱码
		String line = null;											// 读取行内容
		String responseStr = "";									// 缓存响应内容
		System.out.println("响应内容:============================");
		while((line = br.readLine()) != null){
			System.out.println(line);
			// readLine() drops line terminators, so the returned text joins lines without
			// separators; the error-message search in download() runs on this joined text.
			responseStr += line;
		}
		System.out.println("响应内容完毕=========================");
		long end = (new Date()).getTime();		// 取得当前系统毫秒数
		System.out.println("等待服务器回应Body耗时： " + (end - begin) + "毫秒");
		dis.close();							// 关闭输入流
		return responseStr;						// 返回响应内容
	}

	/**
	 * Returns false for directories as well as for missing paths.
	 */
	public boolean isFileExists(String path){
		File f = new File(path);
		if(f.exists() && f.isFile()){
			return true;
		}else{
			return false;
		}
	}

	public String readFile(String path){
		StringBuffer txt = new StringBuffer();		// 创建字符缓冲区
		String strTxt = null;						// 声明文本文件内容字符串
		// Each line is followed by this marker instead of a newline; e.g. lines "a" and "b" give
		// "a_SINOBESTCRLF_b_SINOBESTCRLF_", an empty file gives "", and any error gives null.
		final String myCRLF = "_SINOBESTCRLF_";		// 声明换行标记符
		try{
			String line = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "GBK"));	// 读取文件
			try{
				while((line = reader.readLine()) != null){									// 循环读取文本文件的每一行
					txt.append(line).append(myCRLF);
				}
			}finally{
				reader.close();																// 关闭缓冲读取器
			}
			strTxt = txt.toString();													// 得到文本数据
			System.out.println("文本文件内容为: ");										// 输出文本数据
			// split() drops the trailing empty string left by the last marker, so one entry is
			// printed per line read.
			String[] lines = strTxt.split(myCRLF);
			int len = lines.length;
			for(int i = 0; i < len; i++){
				System.out.println(i + "\t" + lines[i]);
			}
		}catch(Exception e){
			System.err.println("readFile 读取文件错误.");
			e.printStackTrace();
			return null;
		}
		return strTxt;
	}

	/**
	 * 写入文本文件方法
	 * @param path 指定的文件名称及路径
	 * @param lines 欲写入的文本行
	 * @return iRtn = -1发生错误; 1写入成功   
	 */
	public int writeFile(String path, String[] lines){
		try{
			// Overwrites the file as GBK; println() ends each line with the platform line
			// separator, and a null array makes the method return -1.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "GBK"));
			try{
				int len = lines.length;
				for(int i = 0; i < len; i++){		// 循环写入每一行
					writer.println(lines[i]);		// 写入文件并换行
					writer.flush();					// 立即写入到文件
					
				}
			}finally{
				writer.close();						// 关闭写出流, 关闭文件
			}
		}catch(Exception e){
			System.err.println("writeFile() 写文件出错");
			e.printStackTrace();
			return -1;
		}
		return 1;
	}

	/**
	 * 删除指定文件方法
	 * @param path 指定的文件名称及路径
	 * @return iRtn = -1发生错误; 0文件不存在; 1删除成功   
	 */
	public int deleteFile(String path){
		File f = new File(path);
		if(f.exists() && f.isFile()){
			try{
				// Returns -1 when delete() reports failure; a missing path or a directory returns
				// 0 instead.
				if(!f.delete()){
					System.err.println("deleteFile() 删除文件出错");
					return -1;
				}
			}catch(Exception e){
				System.err.println("deleteFile() 删除文件出错");
				return -1;
			}
			return 1;
		}else{
			System.out.println("指定路径的文件不存在");
			return 0;
		}
	}
}
