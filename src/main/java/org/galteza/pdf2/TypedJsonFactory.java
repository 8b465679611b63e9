/*
 * Converts arrays, Date and BitSet to and from a JSON map with two keys: "@t" names the type and
 * "@v" holds the value. toJson builds these maps and returns null for any other type. fromJson
 * reads them back through readValue, which recurses one dimension at a time for nested arrays. The
 * main method round-trips a short array parsed from text and a byte array.
 */
package org.galteza.pdf2;

import java.lang.reflect.Array;
import java.util.BitSet;
import java.util.Date;

import org.galteza.util.json.Json;
import org.galteza.util.json.JsonFactory;

class TypedJsonFactory implements JsonFactory
{
	static final TypedJsonFactory INSTANCE = new TypedJsonFactory();
	
	private TypedJsonFactory()
	{
	}

	@Override
	public Object fromJson(final Json json)
	{
		try {
			if (json.isMap()) {
				final String et = json.stringValue("@t");
				// A non-map, or a map missing either key, yields null. Any exception is printed
				// and rethrown wrapped in a RuntimeException.
				return (et == null || !json.has("@v")) ? null : readValue(json.get("@v"), et);
			}
			return null;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private Object readValue(final Json v, String et) throws ClassNotFoundException
	{
		final Object result;
		if (v.isNull()) {
			result = null;
		} else if (et.equals("byte[]")) {
			// byte[] and bitset values are both read from the backing array of the Json buffer
			// value.
			result = v.bufferValue().array();
		} else if (et.equals("short[]")) {
			short[] o2= new short[v.size()];
			for (int i=0; i<v.size(); i++) {
				o2[i] = (short)v.intValue(i);
			}
			result = o2;
		} else if (et.equals("int[]")) {
			int[] o2 = new int[v.size()];
			for (int i=0; i<v.size(); i++) {
				o2[i] = v.intValue(i);
			}
			result = o2;
		} else if (et.equals("long[]")) {
			long[] o2 = new long[v.size()];
			for (int i=0; i<v.size(); i++) {
				o2[i] = v.longValue(i);
			}
			result = o2;
		} else if (et.equals("boolean[]")) {
			boolean[] o2 = new boolean[v.size()];
			for (int i=0; i<v.size(); i++) {
				o2[i] = v.booleanValue(i);
			}
			result = o2;
		} else if (et.equals("float[]")) {
			float[] o2 = new float[v.size()];
			for (int i=0; i<v.size(); i++) {
				o2[i] = v.floatValue(i);
			}
			result = o2;
		} else if (et.equals("double[]")) {
			double[] o2 = new double[v.size()];
			for (int i=0; i<v.size(); i++) {
				o2[i] = v.doubleValue(i);
			}
			result = o2;
		} else if (et.equals("char[]") && v.objectValue() instanceof String) {
			// toJson writes a char[] as a string
			result = ((String)v.objectValue()).toCharArray();
		} else if (et.equals("char[]")) {
			char[] o2 = new char[v.size()];
			for (int i=0; i<v.size(); i++) {
				o2[i] = (char)v.intValue(i);
			}
			result = o2;
		} else if (et.endsWith("[]")) {
			int l = 0;
			String ct = null;
			// Each "[]" stripped adds one dimension. For "int[][]", l becomes 2, ct becomes
			// "int[]" (the element type one level down) and et becomes "int". Names that are not
			// primitive are loaded with Class.forName.
			while (et.endsWith("[]")) {
				l++;
				et = et.substring(0, et.length() - 2);
				if (ct == null) ct = et;
			}
			int[] l2 = new int[l];
			Class<?> ct2 = et.equals("byte")    ? Byte.TYPE : 
			               et.equals("short")   ? Short.TYPE : 
			               et.equals("int")     ? Integer.TYPE : 
			               et.equals("long")    ? Long.TYPE : 
			               et.equals("float")   ? Float.TYPE : 
			               et.equals("double")  ? Double.TYPE : 
			               et.equals("char")    ? Character.TYPE : 
			               et.equals("boolean") ? Boolean.TYPE : 
			               Class.forName(et);
			// Only the outer length is set; the inner lengths stay 0. For one dimension, elements
			// are taken as plain Json values. For more, each slot is replaced by a sub-array read
			// recursively with ct.
			l2[0] = v.size();
			Object o2= Array.newInstance(ct2, l2);
			for (int i=0; i<v.size(); i++) {
				Array.set(o2, i, l == 1 ? v.get(i).objectValue() : readValue(v.get(i), ct));
			}
			result = o2;
		} else if (et.equals("date")) {
			result = new Date(v.longValue());
		} else if (et.equals("bitset")) {
			result = BitSet.valueOf(v.bufferValue().array());
		} else {
			// Type names not matched above produce null.
			result = null;
		}
		return result;
	}

	@Override
	public Json toJson(Object h)
	{
		Json result = null;
		// char[] is written as one string and must be handled before the generic array branch.
		// readValue accepts either that string or a list of ints.
		if (h instanceof char[]) {
			result = Json.read("{}");
			result.put("@t", "char[]");
			result.put("@v", new Json(new String((char[])h), null));
		} else if (h.getClass().isArray()) {
			result = Json.read("{}");
			String type = "";
			Class<?> c = h.getClass();
			// The type name is built by walking the component types. For example, int[][] yields
			// "int[][]" and String[] yields "java.lang.String[]".
			while (c.getComponentType() != null) {
				type = "[]"+type;
				c = c.getComponentType();
			}
			if (c == Byte.TYPE) type = "byte" + type;
			else if (c == Character.TYPE) type = "char" + type;
			else if (c == Short.TYPE) type = "short" + type;
			else if (c == Integer.TYPE) type = "int" + type;
			else if (c == Long.TYPE) type = "long" + type;
			else if (c == Boolean.TYPE) type = "boolean" + type;
			else if (c == Float.TYPE) type = "float" + type;
			else if (c == Double.TYPE) type = "double" + type;
			else type = c.getName() + type;
			result.put("@t", type);
			if (h instanceof char[]) h = new String((char[])h);
			result.put("@v", new Json(h, null));
		} else if (h instanceof Date) {
			result = Json.read("{}");
			result.put("@t", "date");
			// A Date is stored as its millisecond time, and a BitSet as its byte array.
			result.put("@v", ((Date)h).getTime());
		} else if (h instanceof BitSet) {
			result = Json.read("{}");
			result.put("@t", "bitset");
			result.put("@v", ((BitSet)h).toByteArray());
		}
		return result;
	}
	
	public static void main(String[] args) throws Exception
	{
		byte[] bytes = new byte[40];
		TypedJsonFactory t = TypedJsonFactory.INSTANCE;
		Json test;
		test = Json.read(
			  "{\"longasglstrings\":{"
			+ "\"@t\":\"short[]\""
			+ ",\"@v\":["
			+ "1401,1402,1403,1404,1406,1407,1408,1409,1410,1411,1412,1413,1414,1415,1416,1417,1418,1419,1420,1421,"
			+ "1725,1726,1727,1728,1915,1916,1917,1918,1920,1921,1922,2351,2352,2353,2354,2364,2365,2643,3010,3011,"
			+ "3012,3013,3015,3016,3017,3018,3019,3020,3021,3022,3023,3024,3025,3026,3027,3028,3029,3030,3102,3107,"
			+ "3108,3109,3110,3112,3113,3114,3115,3116,3117,3118,3119,3120,3121,3122,3123,3124,3125,3126,3127,3319,"
			+ "3514"
			+ "]}}");
		test.setFactory(TypedJsonFactory.INSTANCE);
		// Setting the factory on the parsed tree is what lets objectValue turn the typed map into
		// a short[].
		short[] o = (short[])test.get("longasglstrings").objectValue();
		System.out.println("length=81: "+o.length);
		
		test = new Json(bytes, t);
		System.out.println(test);
		// The byte array is printed, parsed back and read through the factory again to check the
		// round trip.
		test = Json.read(test.toString());
		test.setFactory(t);
		bytes = (byte[])test.objectValue();
		System.out.println("length=40: "+bytes.length);
	}
}
