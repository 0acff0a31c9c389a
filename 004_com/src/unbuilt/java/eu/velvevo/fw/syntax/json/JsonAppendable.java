/*
 * Writes one JSON value, an object or an array, as text straight into an Appendable, and a small
 * state machine rejects calls that would produce malformed output. fCurrentStatus says what may
 * come next. fStackStatus records whether each open container is an object or an array, so that
 * finishing a nested value returns to the parent's state. fNeedComma decides whether the next
 * element or key is preceded by a comma. Callers chain startObject/startArray, key, the val
 * methods and the end methods; once the outermost container is closed, every further call throws.
 */
package eu.velvevo.fw.syntax.json;

import java.io.IOException;

/**
 * Ecriture sequentielle rapide de json -> a priori une seule valeur json de type object ou array
 */
public class JsonAppendable {
	/**
	 * Escapes backslash, quote, newline and tab, drops a carriage return entirely, and passes
	 * every other char unchanged, so a"b becomes a\"b.
	 */
	public static void writeJsChar(char c, Appendable pAppendable) throws IOException {
		switch(c) {
		case '\\':
			pAppendable.append("\\\\");
			break;
		case '"':
			pAppendable.append("\\\"");
			break;
		case '\n':
			pAppendable.append("\\n");
			break;
		case '\t':
			pAppendable.append("\\t");
			break;
		case '\r':
			break;
		default:
			pAppendable.append(c);
		}
	}

	public static boolean isEscapingNeeded(char c) throws IOException {
		switch(c) {
		case '\\':
		case '"':
		case '/':
		case '\n':
		case '\t':
		case '\r':
			return true;
		default:
			return false;
		}
	}
	
	
	/**
	 * Escapes each char through writeJsChar without adding surrounding quotes, so the caller must
	 * supply them.
	 */
	public static void writeJsString(CharSequence pChars, Appendable pAppendable) throws IOException {
		for(int i = 0; i<pChars.length(); i++) {
			writeJsChar(pChars.charAt(i), pAppendable);
		}
	}

	/**
	 * Same escaping as writeJsString but wrapped in double quotes, giving a complete JSON string
	 * literal; an empty sequence yields just two quote characters.
	 */
	public static void writeQuotedJsString(CharSequence pChars, Appendable pAppendable) throws IOException {
		pAppendable.append('"');
		for(int i = 0; i<pChars.length(); i++) {
			writeJsChar(pChars.charAt(i), pAppendable);
		}
		pAppendable.append('"');
	}
	
	/**
	 * The colon that follows a key is written by key(), not here.
	 */
	public static void writeJsKey(CharSequence pChars, Appendable pAppendable) throws IOException {
		writeQuotedJsString(pChars, pAppendable);
	}

	/**
	 * start means nothing is written yet, object means inside an object awaiting a key, key means
	 * a key awaits its value, array means inside an array, and closed means the outermost
	 * container has ended. Only object and array are pushed on the stack; key exists only in
	 * fCurrentStatus.
	 */
	protected enum SerialStatus {
		start, key, object, array, closed;
	}

	protected Appendable fAppendable;
	protected SerialStatus fCurrentStatus = SerialStatus.start;
	/**
	 * Stack of open containers indexed from 1; slot 0 is never written, and the array doubles when
	 * full.
	 */
	protected SerialStatus[] fStackStatus = new SerialStatus[10];
	protected int fStackStatusOffset = 0; // toujours sur la position courante, sauf initialement 0 et après la fermeture complète 0.
	/**
	 * True once the current container holds an element, so the next element or key needs a leading
	 * comma; every push resets it.
	 */
	protected boolean fNeedComma = false;

	public JsonAppendable(Appendable pAppendable) {
		fAppendable = pAppendable;
	}

	/**
	 * Opens an object as the top-level value, as the value of a pending key, or as the next array
	 * element with a comma if needed. The key and array cases fall through to the start case to
	 * append the brace.
	 */
	public JsonAppendable startObject() throws Exception {
		switch(fCurrentStatus) {
		case key:
		case array:
			if(fNeedComma) {
				fAppendable.append(',');
				fNeedComma = false;
			}
		// et on exécute ensuite startObject pour finir
		case start:
			fAppendable.append('{');
			break;
		case object:
			throw new Exception("JsonAppendable need key before.");
		case closed:
			throw new Exception("JsonAppendable closed");
		}
		pushStatus(SerialStatus.object);
		return this;
	}
	
	/**
	 * In the array case the comma flag is not cleared here, because pushStatus resets it for the
	 * new array anyway.
	 */
	public JsonAppendable startArray() throws Exception {
		switch(fCurrentStatus) {
		case start:
		case key:
			fAppendable.append('[');
			break;
		case array:
			if(fNeedComma) {
				fAppendable.append(',');
			}
			fAppendable.append('[');
			break;
		case object:
			throw new Exception("JsonAppendable need key before.");
		case closed:
			throw new Exception("JsonAppendable closed");
		}
		pushStatus(SerialStatus.array);
		return this;
	}
	
	/**
	 * Only legal when the innermost open container is an object with no pending key; popping
	 * either returns to the parent or marks the writer closed.
	 */
	public JsonAppendable endObject() throws Exception {
		switch(fCurrentStatus) {
		case start:
			throw new Exception("JsonAppendable can't close object just after start.");
		case closed:
			throw new Exception("JsonAppendable closed");
		case object:
			fAppendable.append('}');
			popStatus();
			break;
		case array:
			throw new Exception("JsonAppendable can't close object in current array.");
		case key:
			throw new Exception("JsonAppendable need value after key.");
		}
		return this;
	}
	
	public JsonAppendable endArray() throws Exception {
		switch(fCurrentStatus) {
		case start:
			throw new Exception("JsonAppendable can't close array just after start.");
		case closed:
			throw new Exception("JsonAppendable closed");
		case array:
			fAppendable.append(']');
			popStatus();
			break;
		case object:
			throw new Exception("JsonAppendable can't close array in current object.");
		case key:
			throw new Exception("JsonAppendable need value after key.");
		}
		return this;
	}
	
	/**
	 * Writes a comma unless this is the object's first member, then the quoted key and a colon,
	 * and switches to key so the next call must supply a value or open a container.
	 */
	public JsonAppendable key(CharSequence pKey) throws Exception {
		switch(fCurrentStatus) {
		case start:
			throw new Exception("JsonAppendable can't write key just after start.");
		case closed:
			throw new Exception("JsonAppendable closed");
		case array:
			throw new Exception("JsonAppendable can't write key in an array.");
		case key:
			throw new Exception("JsonAppendable can't write key after key.");
		case object:
			if(fNeedComma) {
				fAppendable.append(',');
				fNeedComma = false;
			}
			writeJsKey(pKey, fAppendable);
			fAppendable.append(':');
			fCurrentStatus = SerialStatus.key;
			break;
		}
		return this;
	}
	
	/**
	 * A null value is written as an empty string rather than null; any other object is written as
	 * its quoted, escaped toString().
	 */
	public JsonAppendable valString(Object pValue) throws Exception {
		setContextForVal();
		if(pValue == null) {
			fAppendable.append("\"\"");
		} else {
			writeQuotedJsString(pValue.toString(), fAppendable);
		}
		return this;
	}
	
	/**
	 * Differs from valString only for null, which is written as the JSON literal null.
	 */
	public JsonAppendable valStringOrNull(Object pValue) throws Exception {
		setContextForVal();
		if(pValue == null) {
			fAppendable.append("null");
		} else {
			writeQuotedJsString(pValue.toString(), fAppendable);
		}
		return this;
	}
	
	public JsonAppendable valNull() throws Exception {
		setContextForVal();
		fAppendable.append("null");
		return this;
	}
	
	public JsonAppendable valBoolean(boolean pBoolean) throws Exception {
		setContextForVal();
		fAppendable.append(pBoolean ? "true" : "false");
		return this;
	}
	
	/**
	 * Double.toString gives 1.5 for 1.5 and 1.0E21 for 1e21.
	 */
	public JsonAppendable valNumber(double pDouble) throws Exception {
		setContextForVal();
		fAppendable.append(Double.toString(pDouble));
		return this;
	}
	
	/**
	 * The int goes through Double.toString, so 3 is written as 3.0.
	 */
	public JsonAppendable valNumber(int pInt) throws Exception {
		setContextForVal();
		fAppendable.append(Double.toString(pInt));
		return this;
	}
	
	/**
	 * Written unquoted through toString(), so a Long or BigDecimal keeps its own textual form.
	 */
	public JsonAppendable valNumber(Number pNumber) throws Exception {
		setContextForVal();
		fAppendable.append(pNumber.toString());
		return this;
	}
	
	/**
	 * IJsonisable is tested first, so such an object writes itself through this same writer.
	 * Otherwise Boolean and Number are written unquoted, and anything else falls back to
	 * valString's quoted toString().
	 */
	public JsonAppendable val(Object pObject) throws Exception {
		if(pObject == null) {
			valNull();
		} else {
			if(pObject instanceof IJsonisable) {
				((IJsonisable)pObject).writeJson(this);
			} else {
				if(pObject instanceof Boolean) {
					valBoolean((Boolean)pObject);
				} else if(pObject instanceof Number) {
					valNumber((Number)pObject);					
				} else {
					valString(pObject);
				}
			}
		}
		return this;
	}

	/**
	 * Every scalar val method calls this first to check that a value may go here and to handle
	 * separators. After a key, it restores the enclosing object state from the stack and flags
	 * that the next key needs a comma. In an array, it emits the comma before every element except
	 * the first.
	 */
	protected void setContextForVal() throws Exception {
		switch(fCurrentStatus) {
		case start:
			throw new Exception("JsonAppendable can't write value just after start.");
		case closed:
			throw new Exception("JsonAppendable closed");
		case object:
			throw new Exception("JsonAppendable can't write value before key object.");
		case key:
			fCurrentStatus = fStackStatus[fStackStatusOffset];
			if(fNeedComma == false) {
				fNeedComma = true;
			}
			break;
		case array:
			if(fNeedComma) {
				fAppendable.append(',');
			} else {
				fNeedComma = true;
			}
			break;
		}
	}
	
	/**
	 * After startObject (offset 1) and startArray (offset 2), endArray pops to offset 1 and
	 * restores object with the comma flag set. endObject then pops to 0 and closes the writer for
	 * good.
	 */
	protected void popStatus() throws Exception {
		fStackStatusOffset--;
		if(fStackStatusOffset <= 0) {
			fCurrentStatus = SerialStatus.closed;
		} else {
			fCurrentStatus = fStackStatus[fStackStatusOffset];
			fNeedComma = true;
		}
	}
	
	protected void pushStatus(SerialStatus pStatus) throws Exception {
		fStackStatusOffset++;
		// The offset is incremented before the store, so the first container lands at index 1.
		// With the initial size 10, the tenth nested push reaches offset 10, which doubles the
		// array to 20 and copies indices 0 to 9 before writing.
		if(fStackStatus.length == fStackStatusOffset) {
			SerialStatus[] vNew = new SerialStatus[fStackStatusOffset*2];
			System.arraycopy(fStackStatus, 0, vNew, 0, fStackStatusOffset);
			fStackStatus = vNew;
		}
		fStackStatus[fStackStatusOffset] = pStatus;
		fCurrentStatus = pStatus;
		fNeedComma = false;
	}
	
}
