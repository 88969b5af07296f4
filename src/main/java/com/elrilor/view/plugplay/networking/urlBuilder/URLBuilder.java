package com.elrilor.view.plugplay.networking.urlBuilder;

import com.elrilor.view.plugplay.networking.parameters.ParameterBuilder;

import java.util.ArrayList;

public class URLBuilder {

	private ArrayList<ParameterBuilder> paramBuilders = new ArrayList<ParameterBuilder>();
	private URLPathBuilder pathBuilder;
	
	//************************************************************************\\
	//*                               Public                                 *\\
	//************************************************************************\\

	/**
	 * Creates a new instance of the URLBuilder class.
	 */
	public URLBuilder( URLPathBuilder pathBuilder, ArrayList<ParameterBuilder> parameterBuilders) 
	{
		this.pathBuilder = pathBuilder;
		// The caller's list is kept, not copied, so later changes to it affect every build.
		paramBuilders = parameterBuilders;
	}

	/**
	 * Build a URL using the basePath and current builders
	 * @param basePath
	 * @return the URL for this endpoint
	 */
	public URLComponents buildURL(String basePath) 
	{
		// Same result as buildURLWithType; both names lead to one implementation.
		return buildURLWithType(basePath);
	}

	/**
	 * Build a URL using the basePath and current builders
	 * @param basePath
	 * @return the URL for this endpoint
	 */
	public URLComponents buildURLWithType(String basePath) 
	{
		String initialPath = this.pathBuilder.buildURLPath(basePath);
		String args = "";
		// Builders run in list order, each receiving the string built so far, so order decides
		// parameter order in the query.
		for (ParameterBuilder builder: paramBuilders) {
			args =builder.appendBuilderParameters(args);
		}
		
		// With no parameter builders, args stays empty and only the path is set.
		return new URLComponents(initialPath, args);
	}

}
