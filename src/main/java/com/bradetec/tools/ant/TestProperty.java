package com.bradetec.tools.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/*
 * TestProperty Description:
 * 
 * Given a property name, compares the value of that property with a string
 * using the given test. If the test succeeds, then the property named in the
 * property attribute is set to the given value.
 */

public class TestProperty extends Task
{
	/*
	 * name - the name of the property to get
	 */
	private String name;
    /*
     * nameValue - the value associated with the property from the name attribute
     */
    private String nameValue;
	/*
	 * property - the name of the property to update with the new value
	 */
	private String property;
	/*
	 * test - the kind of comparison: equals, notequals, startswith or endswith
	 */
	private String test;
	/*
	 * compare - the string to compare the value against
	 */
	private String compare;
	/*
	 * value - the new value to be used in updating the specified property
	 */
	private String value = "true";
	/*
	 * ignorecase - if true, then comparisons will be case insensitive
	 */
	private boolean ignorecase = true;

	/**
	 * A name property that is not set fails the build rather than counting as a failed test.
	 */
	public void execute() throws BuildException
	{
		if ( name == null
			|| test == null
			|| compare == null
			|| property == null )
		{
			throw new BuildException(
				"attributes name, test, compare and property are all required",
				location);
		}

		nameValue = this.project.getProperty(name);
		if ( nameValue == null )
		{
			throw new BuildException(
				"value of property in name attribute is null",
				location);
		}

        if(!makeComparison())
            return;

		// Set only when the comparison succeeds. Without a value attribute, the property gets
		// "true".
		this.project.setProperty(property, value);
	}
	
	/**
	 * With ignorecase, which is the default, both sides are lowercased in place, overwriting the
	 * compare field. The test name is always case-insensitive. An unknown test name returns false
	 * without an error, so the property is simply not set.
	 */
	private boolean makeComparison()
	{
		if ( ignorecase )
		{
			nameValue = nameValue.toLowerCase();
			compare = compare.toLowerCase();
		}

		test = test.toLowerCase();
		
		log("name=\"" + nameValue + "\" test=\"" + test + "\" compare=\"" + compare + "\"", Project.MSG_VERBOSE);

		// perform character comparisions
		if ( test.equals("equals"))
		{
			return nameValue.equals(compare);
		}

		if ( test.equals("notequals"))
		{
			return !nameValue.equals(compare);
		}

		if ( test.equals("startswith"))
		{
			return nameValue.startsWith(compare);
		}

		if ( test.equals("endswith"))
		{
			return nameValue.endsWith(compare);
		}

		return false;
	}

	/**
	 *@param compare The compare to set.
	 */
	public void setCompare( String compare )
	{
		this.compare = compare;
	}

	/**
	 *@param ignorecase The ignorecase to set.
	 */
	public void setIgnoreCase( boolean ignorecase )
	{
		this.ignorecase = ignorecase;
	}

	/**
	 *@param name The name to set.
	 */
	public void setName( String name )
	{
		this.name = name;
	}

	/**
	 *@param property The property to set.
	 */
	public void setProperty( String property )
	{
		this.property = property;
	}

	/**
	 *@param test The test to set.
	 */
	public void setTest( String test )
	{
		this.test = test;
	}

	/**
	 *@param value The value to set.
	 */
	public void setValue( String value )
	{
		this.value = value;
	}

}
