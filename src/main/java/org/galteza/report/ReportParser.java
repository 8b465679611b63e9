package org.galteza.report;

import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.xml.parsers.SAXParserFactory;

import org.galteza.graph.Graph;
import org.galteza.pdf2.PDF;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserFactory;

/**
 * Main class for parsing report files. To parse a report file, first get a ReportParser by
 * calling {@link #getInstance()}. If you want to change the default handling of
 * parsing errors or warnings, create a class that implements the 
 * {@link org.xml.sax.ErrorHandler ErrorHandler} interface, and pass it to 
 * <code>setErrorHandler()</code>. Each call to one of the <code>parse</code> methods
 * returns the resulting {@link PDF}.
 */

public class ReportParser {

    private boolean[] flags = new boolean[10];

	/**
	 * Flag for warnings on unknown tags. Default is true.
	 * @see #setFlag
	 */
	public static final int WARNING_UNKNOWN_TAG = 0;

	/**
	 * Flag for warnings on misplaced text. Default is true.
	 * @see #setFlag
	 */
	public static final int WARNING_MISPLACED_TEXT = 1;

	/**
	 * Flag for debug output to standard output. Default is false.
	 * @see #setFlag
	 */
	public static final int DEBUG_TO_STDOUT = 2;

	/**
	 * Flag for warnings on unknown attributes. When it is not set, these warnings
	 * are not passed on to the ErrorHandler. Default is true.
	 * @see #setFlag
	 */
	public static final int WARNING_UNKNOWN_ATTRIBUTE = 3;

    private ParserHandler parserHandler;
    protected Parser parser1;
    protected ErrorHandler errorhandler;
	protected MetaHandler metahandler;

	private static String[] strings = {
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare(""))
	};

    /**
     * Get an instance of ReportParser, using the default 
     * SAX parser.
     * Calling <code>getInstance()</code> is equivalent to calling
     * <code>getInstance(null)</code>
     */
    public static ReportParser getInstance() throws SAXException {
        return getInstance(null);
    }

    /**
     * Get an instance of ReportParser.
     * @param parserclass the class name of the SAX parser to use, or null for the default
     * @see org.xml.sax.helpers.ParserFactory
     */
    public static ReportParser getInstance(String parserclass) throws SAXException {
        try {
            Class.forName(strings[9]);
            return new ReportParser2(parserclass);
        } catch (Exception e) {
            return new ReportParser(parserclass);
        }
    }

	protected ReportParser() throws SAXException {
		setErrorHandler(new MyErrorHandler());
		setMetaHandler(new MyMetaHandler());
		setFlag(WARNING_UNKNOWN_TAG, true);
		setFlag(WARNING_MISPLACED_TEXT, true);
		setFlag(WARNING_UNKNOWN_ATTRIBUTE, true);
	}

    private ReportParser(String parserclass) throws SAXException {
		this();
        if (parserclass == null) {
            if (System.getProperty(strings[20]) != null) {
                try {
                    parser1 = ParserFactory.makeParser();
                } catch (Throwable t) {}
            }
            if (parser1 == null) {
				boolean jaxp = false;
				try {
					Class.forName(strings[21]);
					jaxp = true;
				} catch (Exception e) {
				}
				if (jaxp) {
					try {
						parser1 = SAXParserFactory.newInstance().newSAXParser().getParser();
					} catch (Throwable t) {
						System.err.println(strings[25]+t);
					}
				}
            }
            if (parser1 == null) { // Try to load preferred parsers in order..
                try {
                    if (parser1==null) parser1 = ParserFactory.makeParser(strings[26]);
                } catch (Throwable t) {}
                try {
                    if (parser1==null) parser1 = ParserFactory.makeParser(strings[19]);
                } catch (Throwable t) {}
                try {
                    if (parser1==null) parser1 = ParserFactory.makeParser(strings[24]);
                } catch (Throwable t) {}
                if (parser1!=null) {
                    System.err.println(strings[18]+parser1.getClass()+strings[23]);
                }
            }
        } else {
            try {
                parser1 = ParserFactory.makeParser(parserclass);
            } catch (InstantiationException ex) {
                throw new SAXException(ex);
            } catch (IllegalAccessException ex) {
                throw new SAXException(ex);
            } catch (ClassNotFoundException ex) {
                throw new SAXException(ex);
            }
        }
        if (parser1==null) {
            throw new SAXException(strings[22]);
        }
    }

	/**
	 * Set a flag affecting the behavior of this parser. See the
	 * constants defined in this class for more details.
	 * @see #WARNING_UNKNOWN_TAG
	 * @see #WARNING_MISPLACED_TEXT
	 * @see #DEBUG_TO_STDOUT
	 * @see #WARNING_UNKNOWN_ATTRIBUTE
	 */
	public void setFlag(int field, boolean val) {
		if (field >= 0 && field < flags.length) {
			flags[field] = val;
		}
	}

	/**
	 * Get a flag whose setting affects the behavior of this parser. See the
	 * constants defined in this class for more details.
	 * @see #setFlag
	 * @see #WARNING_UNKNOWN_TAG
	 * @see #WARNING_MISPLACED_TEXT
	 * @see #DEBUG_TO_STDOUT
	 * @see #WARNING_UNKNOWN_ATTRIBUTE
	 */
	public boolean getFlag(int field) {
		return field >=0 && field < flags.length ? flags[field] : false;
	}

	public void setErrorHandler(ErrorHandler eh) throws SAXException {
		if (eh == null) {
			throw new NullPointerException(strings[27]);
		} else {
			errorhandler = new OracleFixErrorHandler(eh);
		}
	}

	/**
	 * Set a MetaHandler to handle non-standard meta-tags in the &lt;REPORT&gt; tag. 
	 * By default, all meta-tags are ignored.
	 * @throws NullPointerException if mh is null
	 */
	public void setMetaHandler(MetaHandler mh) {
		if (mh == null) {
			throw new NullPointerException(strings[6]);
		} else {
			this.metahandler = mh;
		}
	}

	private static final java.util.Map urlConnectionFactories = new java.util.concurrent.ConcurrentHashMap();

	/**
	 * Register a factory that opens the URLs of a scheme (such as "db" for "db:table/1") that
	 * reports refer to, or remove it with null.
	 */
	public static void setURLConnectionFactory(String scheme, URLConnectionFactory factory) {
		if (factory == null)
			urlConnectionFactories.remove(scheme.toLowerCase());
		else
			urlConnectionFactories.put(scheme.toLowerCase(), factory);
	}

	/**
	 * The factory registered for a URL scheme, or null.
	 */
	static URLConnectionFactory getURLConnectionFactory(String scheme) {
		return (URLConnectionFactory)urlConnectionFactories.get(scheme.toLowerCase());
	}

	/**
	 * Parse a report and return the resultant PDF object
	 * @throws NullPointerException if myreport is null
	 * @throws org.xml.sax.SAXException on a parsing error
	 */
    public synchronized PDF parse(String myreport) throws IOException,SAXException {
        if (myreport==null) {
            throw new NullPointerException(strings[10]);
        }
        return parse(new InputSource(myreport));
    }
    /**
     * Parse a report and return the resultant PDF object
	 * @throws NullPointerException if myreport is null
	 * @throws org.xml.sax.SAXException on a parsing error
     */
    public synchronized PDF parse(File myreport) throws IOException,SAXException {
        if (myreport==null) {
            throw new NullPointerException(strings[0]);
        }
		String s = strings[1] + myreport.getAbsolutePath();
		if (File.separatorChar == '\\') {
			s = s.replace('\\','/');
		}
        return parse(new InputSource(s));
    }
    /**
     * Parse a report and return the resultant PDF object
     * @throws NullPointerException if myreport is null
     * @throws org.xml.sax.SAXException on a parsing error
     */
    public synchronized PDF parse(InputSource myreport) throws IOException,SAXException {
        if (myreport==null) {
            throw new NullPointerException(strings[2]);
        }
		parserHandler  = new ParserHandler(this, errorhandler, metahandler);
        parser1.setDocumentHandler(parserHandler);
        parser1.setEntityResolver(parserHandler);
        parser1.setErrorHandler(errorhandler);
        parser1.parse(myreport);
        PDF pdf = postparse(parserHandler.getDocument());
		parserHandler.reset();
		return pdf;
    }
    public synchronized PDF parse(XMLReader reader, InputSource myreport) throws IOException,SAXException {
        throw new NoSuchMethodError(strings[5]);
    }
    
    /**
     * Called after the parse is finished. Subclasses can override this to do their own
     * processing.
     * @throws org.xml.sax.SAXException on a parsing error
     */
    protected PDF postparse(Document doc) throws SAXException {
		doc.setErrorHandler(errorhandler, metahandler, null);
		try {
			doc.predraw();
			doc.draw();
			doc.postdraw();
		} catch (SAXParseException e) {
			handleParseError(e);
		}
        PDF pdf = doc.getPDF();
        pdf.setInfo(strings[8],strings[7]+VERSION);
		return pdf;
    }

	void handleParseError(SAXParseException ex) throws SAXException {
		if (ex.getMessage()!=null && ex.getMessage().startsWith(strings[16])) {
			errorhandler.warning(ex);
		} else if (ex.getMessage()!=null && ex.getMessage().startsWith(strings[17])) {
			errorhandler.error(ex);
		} else {
			errorhandler.fatalError(ex);
		}
	}

	/*
	 * Passes errors on to the wrapped ErrorHandler, dropping some warnings
	 * depending on their text and the WARNING_UNKNOWN_ATTRIBUTE flag.
	 */ 
	private class OracleFixErrorHandler implements ErrorHandler {
		private static String s[]={
			decode(prepare("")),
			decode(prepare("")),
		};
		private final ErrorHandler delegate;

		public OracleFixErrorHandler(ErrorHandler delegate){
			this.delegate = delegate;
		}

		public void warning(SAXParseException err) throws SAXException {
			if (err.toString().indexOf(s[1-1])<0 && (getFlag(WARNING_UNKNOWN_ATTRIBUTE) || err.toString().indexOf(s[2-1])<0)) {
				delegate.warning(err);
			}
		}

		public void error(SAXParseException err) throws SAXException {
			delegate.error(err);
		}

		public void fatalError(SAXParseException err) throws SAXException {
			delegate.fatalError(err);
		}

		private static char[] prepare(String str) {
			char[] chars = str.toCharArray();
			if (chars.length < 2) {
				chars[0] ^= 0x12;
			}
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 57;
						break;
					case 1:
						key = 84;
						break;
					case 2:
						key = 123;
						break;
					case 3:
						key = 65;
						break;
					default:
						key = 18;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	}

    private class MyErrorHandler implements ErrorHandler {
		private static String s[]={
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
		};
        public void warning(SAXParseException err) throws SAXException {
            System.err.println(s[5-1]+(err.getLineNumber()>=0?s[3-1]+err.getSystemId()+s[2-1]+err.getLineNumber():"")+s[1-1]+err.getMessage());
            throw err;
        }
        public void error(SAXParseException err) throws SAXException {
            System.err.println(s[4-1]+(err.getLineNumber()>=0?s[3-1]+err.getSystemId()+s[2-1]+err.getLineNumber():"")+s[1-1]+err.getMessage());
            throw err;
        }
        public void fatalError(SAXParseException err) throws SAXException {
            System.err.println(s[6-1]+(err.getLineNumber()>=0?s[3-1]+err.getSystemId()+s[2-1]+err.getLineNumber():"")+s[1-1]+err.getMessage());
            throw err;
        }

		private static char[] prepare(String str) {
			char[] chars = str.toCharArray();
			if (chars.length < 2) {
				chars[0] ^= 5;
			}
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 36;
						break;
					case 1:
						key = 104;
						break;
					case 2:
						key = 12;
						break;
					case 3:
						key = 75;
						break;
					default:
						key = 5;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
    }

	private class MyMetaHandler implements MetaHandler {
		public void handleMetaTag(String name, String content) {
		}
	}

    public static void setLicenseKey(String key) {
		licenseExpiry = 0;
		applyLicenseKey(key, strings[3]);
		if (licenseExpiry == 0) {
			applyLicenseKey(key, strings[4]);
		}
	}

	private static void applyLicenseKey(String key, String prod) {
		boolean eval = prod.indexOf(strings[15]) > 0;
		licenseExpiry = 0;
		try {
			long lic = Long.parseLong(key,18);
			CRC32 crc = new CRC32();
			try {
				crc.update(prod.getBytes(strings[14]));
			} catch (IOException e) { // unsupported encoding: nothing is added to the checksum
			}
			long l = lic ^ crc.getValue();
			long productid = l & 0xFFFFFFFFL;
			if (productid == (l >> 32)) { // Check to see if it's kosher
				productid &= 0xFFFFL;
				long expiry = (l & 0xFFFFFFFFL) >> 16;
				licenseExpiry = (expiry + 10000L) * 86400000L;
				for (int i = 0; i < revokedIds.length; i++) {
					if (productid == revokedIds[i]) {
						licenseExpiry = 0;
					}
				}
				if (licenseExpiry < System.currentTimeMillis()) {
					licenseExpiry = 0;
				} else {
					PDF.setLicenseKey(computeLicenseKey(strings[12] + (eval ? strings[11] : ""), (int)productid, (int)expiry));
					Graph.setLicenseKey(computeLicenseKey(strings[13], (int)productid, (int)expiry));
				}
			} 
		} catch (Exception e) {
		}
	}

	/**
	 * Compute a license key for the given product name, product id and number of days. 
	 */

	private static String computeLicenseKey(String product, int productid, int days) {
		CRC32 crc = new CRC32();
		crc.update(product.getBytes());
		long me = crc.getValue();
		long days0 = System.currentTimeMillis() / 86400000 - 10000;
		long lic = ((days + days0) << 16) + productid;
		lic = (lic+(lic<<32)) ^ me;
		return Long.toString(lic, 18).toUpperCase();
	}

	private static char[] prepare(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x1a;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 124;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 26;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final int[] revokedIds = new int[] {
		51130,
	};
	private static long licenseExpiry;


	/**
	 * The version number of this release 
	 */
	public static final String VERSION;

	static {
		Package pkg = Package.getPackage(decode(prepare("")));
		VERSION = pkg == null ? decode(prepare("")) : pkg.getImplementationVersion();
		Graph.setLicenseKey(computeLicenseKey(strings[13], 0, 100));
	}
}
