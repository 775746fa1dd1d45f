package com.eg.diagnostics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class OrderedProperties extends Properties{
	
	public Vector lineContents = new Vector(0,1);
	public Vector keyOrder = new Vector(0,1);

	public void load(InputStream inStream) throws IOException {
	    try{
	    
		BufferedReader reader =
			new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
		String line;
		
		while ((line = reader.readLine()) != null) {
		    char c = 0;
		    int pos = 0;
		    // Leading whitespaces must be deleted first.
		    while (pos < line.length()
			   && Character.isWhitespace(c = line.charAt(pos))) {
			pos++;
		    }

		    // If empty line or begins with a comment character, keep the line as it is.
		    if ((line.length() - pos) == 0
			|| line.charAt(pos) == '#' || line.charAt(pos) == '!') {
				lineContents.add(line);
				keyOrder.add("");
				continue;
		    }
		    // The characters up to the next Whitespace, ':', or '='
		    // describe the key. But look for escape sequences.
		    // Try to short-circuit the typical case of no escape characters.
		    int startPos = pos;
		    // Whether the line may contain escape sequences.
		    boolean hasEscapes = line.indexOf('\\', pos) != -1;
		    StringBuffer key = hasEscapes ? new StringBuffer() : null;
		    while (pos < line.length()
			   && ! Character.isWhitespace(c = line.charAt(pos++))
			   && c != '=' && c != ':') {

			if (hasEscapes && c == '\\') {
			    if (pos == line.length()) {
				// The line continues on the next line. If there
				// is no next line, just treat it as a key with an
				// empty value.
				line = reader.readLine();
				if (line == null)
				    line = "";
				pos = 0;
				while (pos < line.length()
				       && Character.isWhitespace(c = line.charAt(pos)))
				    pos++;
			    } else {
				c = line.charAt(pos++);
				switch (c) {
				    case 'n':
					key.append('\n');
					break;
				    case 't':
					key.append('\t');
					break;
				    case 'r':
					key.append('\r');
					break;
				    case 'u':
					if (pos + 4 <= line.length()) {
					    char uni = (char) Integer.parseInt
						(line.substring(pos, pos + 4), 16);
					    key.append(uni);
					    pos += 4;
					}
					break;
				    default:  key.append(c); break;
				}
			    }
			} else if (hasEscapes) 
			    key.append(c);
		    }
		    boolean isDelim = (c == ':' || c == '=');

		    String keyString = 
			hasEscapes ? key.toString()
			: isDelim || Character.isWhitespace(c)
			? line.substring(startPos, pos - 1)
			: line.substring(startPos, pos);

		    // Skip leading whitespace to find start of value.
		    while (pos < line.length()
			   && Character.isWhitespace(c = line.charAt(pos)))
			pos++;

		    if (!isDelim && (c == ':' || c == '=')) {
			pos++;
			
			// Again, skip whitespace after delimiter
			while (pos < line.length()
			    && Character.isWhitespace(c = line.charAt(pos)))
			pos++;
		    }
		    
		    if (!hasEscapes) {
			this.put(keyString, line.substring(pos));
			// Record the key order
			if(!keyOrder.contains(keyString)){
				lineContents.add("");
				keyOrder.add(keyString);
			}
			continue;
		    }

		    // Escape char found so iterate through the rest of the line.
		    StringBuffer element = new StringBuffer(line.length() - pos);
		    while (pos < line.length()) {
			c = line.charAt(pos++);
			if (c == '\\') {
			    if (pos == line.length()) {
				// The line continues on the next line.
				line = reader.readLine();

				// A backslash at the end of the file is ignored.
				if (line == null)
				    break;

				pos = 0;
				while (pos < line.length()
				       && Character.isWhitespace(c = line.charAt(pos)))
				    pos++;
				element.ensureCapacity(line.length() - pos +
				    element.length());
				continue;
			    }
			    c = line.charAt(pos++);
			    switch (c) {
				case 'n':
				    element.append('\n');
				    break;
				case 't':
				    element.append('\t');
				    break;
				case 'r':
				    element.append('\r');
				    break;
				case 'u':
				    if (pos + 4 <= line.length()) {
					char uni = (char) Integer.parseInt
					    (line.substring(pos, pos + 4), 16);
					element.append(uni);
					pos += 4;
				    }
				    break;
				default:  element.append(c); break;
			    }
			} else
			    element.append(c);
		    }
		    this.put(keyString, element.toString());
			// Record the key order
			if(!keyOrder.contains(keyString)){
				lineContents.add("");
				keyOrder.add(keyString);
			}
		}
	    }catch(PropertiesParseFailure e2){
	    }
	}

	public void store(OutputStream out, String header)
	    throws IOException {
	    PrintWriter writer =
		new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
	// Reconstruct the properties file in the original order

	StringBuffer strBuffer = new StringBuffer();
	for( int i=0; i<lineContents.size(); i++){
	 String line = (String)lineContents.get(i);	
	 String key = (String)keyOrder.get(i);
	 
	 if( key.length() > 0){  // key lines; comment lines have an empty key.
	if(this.get(key) != null){ // key exists.
        appendEscaped(key, strBuffer,true);
        strBuffer.append('=');
        appendEscaped((String)this.get(key), strBuffer,false);
        writer.println(strBuffer);
	}
	 } else writer.println(line);
	
	}
	    writer.flush();
	    writer.close();
	}

	private final void appendEscaped(String str, StringBuffer buffer,boolean isKey) {
	    if (isKey) {
		buffer.setLength(0);
		buffer.ensureCapacity(str.length());
	    }
	    else buffer.ensureCapacity(buffer.length() + str.length());
	    boolean head = true;
	    int size = str.length();
	    for (int i = 0; i < size; i++) {
		char c = str.charAt(i);
		switch (c) {
		    case '\n': buffer.append("\\n"); break;
		    case '\r': buffer.append("\\r"); break;
		    case '\t': buffer.append("\\t"); break;
		    case ' ':  buffer.append(head ? "\\ " : " "); break;
		    case '\\': case '!': case '#': case '=': case ':':
			buffer.append('\\').append(c);
			break;
		    default:
			if (c < ' ' || c > '~') {
			    String hex = Integer.toHexString(c);
			    buffer.append("\\u0000".substring(0, 6 - hex.length()));
			    buffer.append(hex);
			}
			else buffer.append(c);
		}
		if (c != ' ') head = isKey;
	    }
	}
	
	public void putOrdered(String key, String value){
			this.put(key, value);
			if(!keyOrder.contains(key)){
				lineContents.add("");
				keyOrder.add(key);
			}
	}
	
	// Keeps the key order when a property is set directly
	public Object setProperty(String key, String value){
		if(!keyOrder.contains(key)){
			lineContents.add("");
			keyOrder.add(key);
		}
			return this.put(key, value);
	}
	public void addComment(String comment){
	try{
			lineContents.add(comment);
			keyOrder.add("");
	}catch(PropertiesParseFailure ppe){
		//ignore
	}
	}
	
	public void putAll(Map t) {
		if (t != null && t.size() > 0) {
			Set entries = t.keySet();
			Iterator entriesIterator = entries.iterator();
			while (entriesIterator.hasNext()) {
				String key = (String) entriesIterator.next();

				if (!keyOrder.contains(key)) {
					keyOrder.add(key);
					lineContents.add("");
				}
			}
			
			super.putAll(t);
		}
	}

}
