/**
 * DownloadFileApplet 的页面脚本: applet 调用 downloadAppletGetRquestString(onGetParams()) 取得请求字符串.
 * @param params 请求参数对象, filePath 为文件保存到用户机器上的路径, 其余成员为请求参数
 * @return 表单编码的请求参数 + 分隔符 + 文件保存路径
 */
function downloadAppletGetRquestString(params){
	var pairs = [];
	for(var name in params){
		if(name != "filePath"){
			pairs.push(encodeURIComponent(name) + "=" + encodeURIComponent(params[name]));
		}
	}
	return pairs.join("&") + "_SINOBESTFILEPATHDIVIDER_" + params.filePath;
}
