/*
 * Adapts a Java enum constant array to a Tapestry selection model. Each option is a constant, its
 * submitted value is name(), and its label is the message whose key is the constant's toString().
 */
package biz.brarorex.pcng.web.pages;

import org.apache.tapestry.IMessages;
import org.apache.tapestry.form.IPropertySelectionModel;

public class JavaEnumPropertySelectionModel implements IPropertySelectionModel
{
	private final Enum<?>[] _values;
	private final IMessages _messages;

	public JavaEnumPropertySelectionModel( Enum<?>[] values, IMessages messages )
	{
		_values = values;
		_messages = messages;
	}

	@Override
	public int getOptionCount()
	{
		return _values.length;
	}

	/**
	 * Returns one of the enumeration.
	 */
	@Override
	public Object getOption( int index )
	{
		return _values[ index ];
	}

	/**
	 * Returns the localized label for the enumeration value.
	 */

	public String getLabel( int index )
	{
		return _messages.getMessage( _values[ index ].toString() );
	}

	/**
	 * Returns the value from {@link Enum#name()}.
	 */

	public String getValue( int index )
	{
		return _values[ index ].name();
	}

	@Override
	public Object translateValue( String value )
	{
		// The class of the first element names the enum, so the array must not be empty. A name
		// that matches no constant makes Enum.valueOf throw IllegalArgumentException.
		return Enum.valueOf( _values[ 0 ].getDeclaringClass(), value );
	}
}
