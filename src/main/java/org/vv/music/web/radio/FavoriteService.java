/*
 * Downloads a URL into a temporary ".dl" file and gives it its final name once the stream ends,
 * reporting progress in hundredths of the declared length. Separately, it reads and writes lists
 * of music records stored as attributes of music elements under a root element. The two XML
 * methods use the same nine attribute keys, so a list saved by one reads back through the other
 * with those keys. The methods share no state; each call builds its own client, parser or
 * transformer.
 */
package org.vv.music.web.radio;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FavoriteService {

	public interface DownloadProcessCallBack {
		void updateProcess(int percent, long bytesCount);
	}

	/**
	 * 根据URL下载文件，先写入临时文件 (.dl)，完成后重命名为 dir + fileName
	 * 
	 * @param url
	 * @param dir
	 * @param fileName
	 * @param callBack 下载进度回调，可为 null
	 * @return 服务器返回 200 时为 true，否则为 false
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public boolean downloadFile(String url, String dir, String fileName, DownloadProcessCallBack callBack) throws ClientProtocolException, IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		File downloadDir = new File(dir);
		// mkdirs creates missing parents too, so the temp file below can be opened.
		if (!downloadDir.isDirectory() || !downloadDir.exists()) {
			downloadDir.mkdirs();
		}

		HttpGet get = new HttpGet(url);
		get.setHeader("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; zh-CN; rv:1.9.1.2) Gecko/20090803 Fedora/3.5.2-2.fc11 Firefox/3.5.2");
		// 模拟firefox浏览器

		HttpResponse response = httpclient.execute(get);

		// Only a 200 status reads the body; any other status skips to the abort below and returns
		// false.
		if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {

			HttpEntity entity = response.getEntity();
			// 服务器返回文件的大小
			long length = entity.getContentLength();
			if (length <= 0) {
				System.out.println("无法获知文件大小 ");
			}
			// Integer division, so a declared length under 100 also gives 0, and progress then
			// fires on every read, as with an unknown length.
			long progressUpdateThreshold = length / 100;

			InputStream input = null;

			System.out.println("input.available() " + length);
			if (entity != null) {
				System.out.println(entity.getContentType());
				// When the entity isn't streaming, no file is written, yet the method still
				// returns true.
				if (entity.isStreaming()) {
					// Paths are built by plain string concatenation, so dir must end with a path
					// separator: dir "a/" and fileName "b.mp3" give "a/b.mp3.dl".
					File downloadTemp = new File(dir + fileName + ".dl");
					FileOutputStream fos = new FileOutputStream(downloadTemp);
					
					input = entity.getContent();

					try {
						long bytesCount = 0;
						// Starting at 1 means the first callback reports 1 after one hundredth of
						// the length has arrived.
						int percent = 1;
							
						byte[] buffer = new byte[1024];
						int ch = 0;
						while ((ch = input.read(buffer)) != -1) {
							fos.write(buffer, 0, ch);//将获取到的流写入文件中
							bytesCount += ch;
							
							// With unknown length the threshold is 0 or negative, so this fires on
							// every read and percent climbs past 100; with length 1000 it is 10, so
							// percent 1 fires after more than 10 bytes.
							if (bytesCount > percent * progressUpdateThreshold) {
								if (callBack != null){
								callBack.updateProcess(percent, bytesCount);
								}
								percent++;
							}
						}
						fos.flush();
					} finally {
						// closed on a failed read or write too
						fos.close();
						input.close();
					}
					// Reached only when the loop ends without an exception; a failed read or write
					// leaves the partial ".dl" file under its temporary name.
					downloadTemp.renameTo(new File(dir +  fileName));
					Log.i("download complete", downloadTemp.getAbsolutePath());
				}
			}
			// 下载完成就把网络链接断开
			get.abort();
			return true;
		}
		// Aborting releases the connection without reading the error body.
		get.abort();
		return false;
	}

	/**
	 * Returns one map per music element among the root's descendants, each with the nine keys
	 * below; getAttribute gives an empty string for an absent attribute. A missing file or a parse
	 * failure yields an empty list.
	 */
	public List<Map<String, String>> readInfosFromXml(String filename) {
		// 1. 创建一集合对象，存放定义的hashmap对象
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// 2. 加载xml的路径，返回文件的对象
		File file = new File(filename);
		// 调用方法读取它下面的music节点
		if (file.exists()) {
			// 3.1创建工厂对象
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Entity references stay as reference nodes in the tree instead of being replaced by
			// their text.
			factory.setExpandEntityReferences(false);
			// 3.2通过工厂对象，返回创建document对象
			Document document = null;
			try {
				document = factory.newDocumentBuilder().parse(file);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Parse errors are only printed, so the caller cannot tell a broken file from an empty
			// one.
			if (document == null) {
				return list;
			}

			// 4获取文档的结构
			// 4.1获取根节点下music节点
			NodeList nodeList = document.getDocumentElement()
					.getElementsByTagName("music");
			int length = nodeList.getLength();
			for (int i = 0; i < length; i++) {
				// The cast holds because getElementsByTagName returns only element nodes.
				Element e = (Element) nodeList.item(i);

				// 4.2 把music标签的属性值放到map集合
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", e.getAttribute("id"));
				// ！！！注意这里前面的键一定要与下面的值相对应，前面的键即是xml文件中music标签内相对应的属性
				map.put("title", e.getAttribute("title"));
				map.put("name", e.getAttribute("name"));
				map.put("picBigSrc", e.getAttribute("picBigSrc"));
				map.put("picSmallSrc", e.getAttribute("picSmallSrc"));
				map.put("mp3", e.getAttribute("mp3"));
				map.put("mp3_2", e.getAttribute("mp3_2"));
				map.put("mp3_3", e.getAttribute("mp3_3"));
				map.put("weibo", e.getAttribute("weibo"));

				// 4.3把map集合放到list集合中去
				list.add(map);

			}

		}

		return list;

	}

	/**
	 * Writes one music element per map, in list order, under a single root element; an empty list
	 * writes a root with no children. Transformer errors are printed, not thrown.
	 */
	public void saveInfosToXml(List<Map<String, String>> info, String filename) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document document = db.newDocument();
		Element root = document.createElement("root");
		for (Map<String, String> items : info) {
			Element element = document.createElement("music");// music标签
			// The element is live in the tree, so attributes set after appending still appear in
			// the output.
			root.appendChild(element);// 把标签添加到根标签节点下面去
			// 获取map集合放到xml中
			element.setAttribute("id", items.get("id"));
			element.setAttribute("title", items.get("title"));
			element.setAttribute("name", items.get("name"));
			element.setAttribute("picBigSrc", items.get("picBigSrc"));
			element.setAttribute("picSmallSrc", items.get("picSmallSrc"));

			element.setAttribute("mp3", items.get("mp3"));
			element.setAttribute("mp3_2", items.get("mp3_2"));
			element.setAttribute("mp3_3", items.get("mp3_3"));
			element.setAttribute("weibo", items.get("weibo"));

		}

		// 把节点添加到文档
		document.appendChild(root);
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = transformerFactory.newTransformer();
			// 设置输出文档
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Indenting puts each music element on its own line, which does not change what
			// readInfosFromXml reads back.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// 把document文件输出到xml
			transformer.transform(new DOMSource(document), new StreamResult(
					filename));
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}

	}

}
