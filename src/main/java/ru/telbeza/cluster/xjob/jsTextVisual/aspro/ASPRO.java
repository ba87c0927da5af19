/*
 * Static checks on a string for ASPRO markup: whether any delimiter character appears, and whether
 * the whole string forms a well-formed expression.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.aspro;

public class ASPRO {
	
	public static boolean isASPRODelimiter(char key){
		return "#{}%".indexOf(key) >= 0;
	}
	
	public static boolean isASPROExpression(String expr){
		
		if(expr == null)
			return false;		
		else {
			byte[] keys = expr.getBytes();			
			
			for(byte c : keys){
				
				if(isASPRODelimiter((char)c))
					return true;				
			}
		}
		return false;
	}
	
	public static boolean isValidASPROExpression(String expr){
		
		if(expr != null){

			int len = expr.length();			
			if(len > 2){				
				char start = expr.charAt(0);
				char last = expr.charAt(len-1);
				
				// With more than two characters, a leading '{' or '%' alone decides: "{x}" is
				// valid and "{x" is not; any other start falls through to the '#' count.
				switch(start){
					
				case '{':
					return last == '}';
				
				case '%':
					return last == '%';
				}					
			}
			
			// otherwise the '#' markers must come in pairs
			int count = 0;
			
			byte[] keys = expr.getBytes();			
			
			for(byte c : keys){
				
				if(c == '#')
					count++;							
			}
			
			// Zero markers is invalid: "a#b#" gives 2 and is valid, while "#x" gives 1 and is not.
			return count > 0 && count % 2 == 0;				
		}
		
		return false;
	}

}
