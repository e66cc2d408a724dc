/*
 * Builds JavaScript source strings for a WebView. getWVJSFunctionHead and getWVJSFunctionBottom
 * open and close an immediately invoked function after a "javascript:" prefix. A caller places one
 * or more body snippets between them, for example head + getWVJSDisplayNoneById("x") + bottom. The
 * body builders either hide the first matching element or its previous sibling, or append a spacer
 * div. Arguments are inserted as they are, so they must not contain the quote character that
 * encloses them.
 */
package com.dorsazo.app.GlobalUtils;

public class WebViewJSUtils {
	/**
	 * Hides the node just before the element, not the element itself. For id "x" it yields:
	 * document.getElementById('x').previousSibling.style.display = 'none';
	 */
	public static String getWVJSDisplaystyleNoneById(String idString_){
		
		StringBuilder builder = new StringBuilder();
		builder.append( "document.getElementById(" );
		builder.append( "\'" );
		builder.append( idString_ );
		builder.append( "\'" );
		builder.append( ")" );
		builder.append( ".previousSibling." );
		builder.append( "style." );
		builder.append( "display" );
		builder.append( " = " );
		builder.append( "\'" );
		builder.append( "none" );
		builder.append( "\'" );
		builder.append( ";" );

		return builder.toString();
	}
	
	/**
	 * Touches only the first element with the class, at index [0]. If none exists, the script
	 * fails when it runs in the page.
	 */
	public static String getWVJSDisplaystyleNoneByClassName(String className_){
		
		StringBuilder builder = new StringBuilder();
		builder.append( "document.getElementsByClassName(" );
		builder.append( "\'" );
		builder.append( className_ );
		builder.append( "\'" );
		builder.append( ")" );
		builder.append( "[0]" );
		builder.append( "." );
		builder.append( "style." );
		builder.append( "display" );
		builder.append( "=" );
		builder.append( "\'" );
		builder.append( "none" );
		builder.append( "\'" );
		builder.append( ";" );

		return builder.toString();
	}
	
	/**
	 * Hides the element with this id itself, by setting display to none.
	 */
	public static String getWVJSDisplayNoneById(String idString_){
		StringBuilder builder = new StringBuilder();
		builder.append( "document.getElementById(" );
		builder.append( "\'" );
		builder.append( idString_ );
		builder.append( "\'" );
		builder.append( ")." );
		builder.append( "style." );
		builder.append( "display=" );
		builder.append( "\'none\';" );

		return builder.toString();
	}
	
	/**
	 * Uses visibility hidden, which keeps the element's layout space, whereas display none removes
	 * it.
	 */
	public static String getWVJSDisplayHIDDENByClassName(String className_){
		StringBuilder builder = new StringBuilder();
		builder.append( "document.getElementsByClassName(" );
		builder.append( "\'" );
		builder.append( className_ );
		builder.append( "\'" );
		builder.append( ")" );
		builder.append( "[0]" );
		builder.append( "." );
		builder.append( "style." );
		builder.append( "visibility=" );
		builder.append( "\'hidden\';" );

		return builder.toString();
	}
    
    public static String getWVJSFunctionHead(){
		
		StringBuilder builder = new StringBuilder();
		builder.append( "javascript:(" );
		builder.append( "function() {" );

		return builder.toString();
	}
    
    public static String getWVJSFunctionBottom(){
		
		StringBuilder builder = new StringBuilder();
		builder.append( "})()" );

		return builder.toString();
	}
    
    /**
     * The margin is put straight into CSS, so it needs a unit. For example, "20px" gives style
     * "margin-bottom:20px". The new div is appended to the element with id "content".
     */
    public static String getWVJSDisplayAddMarginButton(String newMarginSize_){
		
		StringBuilder builder = new StringBuilder();
		builder.append( "var newDiv = document.createElement(" + "\"" + "div" + "\")" + "; \n" );
		builder.append( "newDiv.setAttribute(" + "\"" + "style" + "\"" + ", " + "\"" + "margin-bottom:" + newMarginSize_ + "\"" + ")" + "; \n" );
		builder.append( "document.getElementById(\"content\").appendChild(newDiv);" );

		return builder.toString();
	}

}
