package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 资源包
 * 
 */
public final class ResourcePack {
	
	/** 名值数组。 */
	private Resource[] entries = new Resource[0];
	
	
	/**
	 * 读取指定资源包头部之后的项数并返回。
	 * 
	 * @param resourcePath 资源包路径
	 * @return 项数
	 * @throws IOException 访问出错
	 * @throws IllegalArgumentException 资源包数据不正确
	 */
	public static short readVersion(final String resourcePath) throws IOException, IllegalArgumentException {
		return readVersionFrom(resourcePath.getClass().getResourceAsStream(resourcePath));
	}
	
	
	/**
	 * 从指定输入流中读取头部之后的项数并返回。
	 * 如果参数<code>in</code>不是<code>DataInputStream</code>对象，<br>
	 * 则会将它包装为<code>DataInputStream</code>使用。<br>
	 * 此方法会关闭输入流。
	 * 
	 * @param in 输入流
	 * @return 项数
	 * @throws IOException IO出错
	 * @throws IllegalArgumentException 资源包数据不正确
	 */
	private static short readVersionFrom(final InputStream in) throws IOException, IllegalArgumentException {
		// Any stream is wrapped if needed, and it is always closed in the finally block.
		DataInputStream stream =
				in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);
		
		try {
			checkHeader(stream);
			return stream.readShort();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// 忽略掉输入流关闭时的错误
				}
			}
		}
	}
	
	
	/**
	 * 从指定的资源路径<code>resourcePath</code>加载指定索引
	 * <code>index</code>处的项数据。如果指定索引小于0或者不小于项数，<br>
	 * 则会返回<code>null</code>。
	 * 
	 * @param resourcePath 资源包路径
	 * @param index 要读取的项索引，从0开始
	 * @return 读取的项，索引超出范围则空
	 * @throws IOException 访问出错
	 * @throws IllegalArgumentException 资源包数据不正确
	 */
	public static Resource loadEntry(final String resourcePath, final int index) throws IOException, IllegalArgumentException {
		return readEntryFrom(resourcePath.getClass().getResourceAsStream(resourcePath), index);
	}
	
	
	/**
	 * 从指定输入流中读取指定索引处的项数据。
	 * 如果参数<code>in</code>不是<code>DataInputStream</code>对象，<br>
	 * 则会将它包装为<code>DataInputStream</code>使用。<br>
	 * 此方法会关闭输入流。
	 * 
	 * @param in 输入流
	 * @param index 要读取的项索引，从0开始
	 * @return 读取的项，索引超出范围则空
	 * @throws IOException IO出错
	 * @throws IllegalArgumentException 资源包数据不正确
	 */
	private static Resource readEntryFrom(final InputStream in, final int index) throws IOException, IllegalArgumentException {
		DataInputStream stream =
				in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);
		
		try {
			checkHeader(stream);
			
			// Each entry is a UTF name, whose unsigned short length comes first, then an int
			// length followed by that many data bytes. Skipping reads those prefixes. A negative
			// index, or one not below the count, scans everything and returns null.
			final short n = stream.readShort();
			for (int i = 0; i < n; i++) {
				if (i == index) {
					// 读取到需要的数据
					String name = stream.readUTF();
					byte[] data = new byte[stream.readInt()];
					stream.readFully(data);
					return new Resource(name, data);
				}
				// 跳过名字和数据
				stream.skipBytes(stream.readUnsignedShort());	// 名字长度
				stream.skipBytes(stream.readInt());				// 数据长度
			}
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// 忽略掉输入流关闭时的错误
				}
			}
		}
	}
	
	
	/**
	 * 比较此资源包与指定对象是否相等。
	 * 如果两个对象都是<code>ResourcePack</code>类型并且包含的资源个数、
	 * 名字和数据都一致，则视为相等。
	 * 
	 * @param o 要比较的对象
	 * @return 相等就返回<code>true</code>，否则<code>false</code>
	 * @see Object#equals(Object)
	 */
	public final boolean equals(final Object o) {
		// All names are compared before any data, and entries are matched by position, so the same
		// entries in another order are not equal.
		if (o instanceof ResourcePack) {
			ResourcePack rp = (ResourcePack)o;
			
			if (entries.length != rp.entries.length) {
				return false;
			}
			
			// 比较名字
			for (int i = 0; i < entries.length; i++) {
				if (!entries[i].name.equals(rp.entries[i].name)) {
					return false;
				}
			}
			
			// 比较内容
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].data.length != rp.entries[i].data.length) {
					return false;
				}
				
				for (int j = 0; j < entries[i].data.length; j++) {
					if (entries[i].data[j] != rp.entries[i].data[j]) {
						return false;
					}
				}
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * 检查资源包是否是正确的格式，并将文件指针移动到下一个数据起始位置处。
	 * 
	 * @param in 要读取的数据输入流
	 * @throws IOException 文件读取出错
	 * @throws IllegalArgumentException 数据不是一个正确的资源包
	 */
	private static void checkHeader(DataInputStream in) throws IOException, IllegalArgumentException {
		// 检测格式
		if (((in.readByte() & 0xFF) != 0x88 ||
				(in.readByte() != 0x42 ||
				in.readByte() != 0x49 ||
				in.readByte() != 0x4E) ||
				(in.readByte() & 0xFF) != 0x09)) {
			// Thrown when any of the five leading bytes differs. The first and last bytes are
			// masked so they compare as unsigned.
			throw new IllegalArgumentException("资源包数据不正确。");
		}
		// 到此处是文件指针位于文件的数据块处
	}
	
}
