/*
 * Deprecated Attributes subclass whose map view is a MapSet over a plain set of UserAttribute.
 * Lookups scan that set for an element whose name matches the key. setString updates a matching
 * attribute in place or adds a new one built by the factory.
 */
package biz.brarorex.pcng.domain;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * @deprecated This class provides a map interface over the actual data persistence set.
 */
@Deprecated
public class UserAttributes extends Attributes<UserAttribute>
{
	private static final long serialVersionUID = -6547707965227126149L;

	/**
	 * Provides a map implementation that delegates to the backing set.
	 *
	 * Key values are mapped onto the elements in the set using the {@link MapSet#mapKeyExtractor} abstract method.
	 */
	private final MapSet<String, UserAttribute> _map = new MapSet<String, UserAttribute>()
	{
		@Override
		public String mapKeyExtractor( final UserAttribute value )
		{
			return value.getName();
		}
	};

	public UserAttributes( final AttributeBase.AttributeFactory<UserAttribute> factory )
	{
		super( factory );
	}

	@Override
	public MapSet<String, UserAttribute> getMap()
	{
		return _map;
	}

	@Override
	public void setString( final String name, final @Nullable String value )
	{
		// For example, the first setString("x", "1") creates attribute x through the factory and
		// adds it. A later setString("x", "2") changes that same object's value.
		if( _map.containsKey( name ) )
			_map.get( name ).setValue( value );
		else
			_map.put( name, getAttributeFactory().create( name, value ) );
	}

	/**
	 * Map view over a set, where each entry's key is derived from its value by mapKeyExtractor.
	 * The set can be replaced through setBackingSet, and values() returns it live.
	 */
	static abstract class MapSet<K, V> implements Map<K, V>
	{
		private Set<V> _set = Sets.newHashSet();

		public Set<V> getBackingSet() { return _set; }
		public void setBackingSet( final Set<V> set ) { _set = set; }

		private Predicate<V> mapValueMatcherForKey( final Object key )
		{
			return input -> key.equals( mapKeyExtractor( input ) );
		}

		public abstract K mapKeyExtractor( final V value );

		private Optional<V> find( final Object key )
		{
			// Linear scan that returns the first match. A null key throws NullPointerException
			// from key.equals.
			return _set.stream().filter( mapValueMatcherForKey( key ) ).findFirst();
		}

		@Override public int size() { return _set.size(); }
		@Override public boolean isEmpty() { return _set.isEmpty(); }
		@Override public boolean containsKey( final Object key ) { return find( key ).isPresent(); }
		@Override public boolean containsValue( final Object value ) { return Iterables.<V> contains( _set, value ); }
		@Override public V get( final Object key ) { return find( key ).orElse( null ); }
		/**
		 * Ignores the key argument, adds the value to the set and always returns null, not any
		 * previous value.
		 */
		@Override public V put( final K key, final V value ) { _set.add( value ); return null; }
		/**
		 * An absent key makes get return null, so remove(null) is called on the set; the method
		 * always returns null.
		 */
		@Override public V remove( final Object key ) { _set.remove( get( key ) ); return null; }

		@Override
		public void putAll( final Map<? extends K, ? extends V> m )
		{
			for( Entry<? extends K, ? extends V> e : m.entrySet() )
				put( e.getKey(), e.getValue() );
		}

		@Override public void clear() { _set.clear(); }
		/**
		 * keySet and entrySet throw, so anything that iterates this map through them fails;
		 * iterate values() instead.
		 */
		@Override public Set<K> keySet() { throw new UnsupportedOperationException(); }
		@Override public Set<java.util.Map.Entry<K, V>> entrySet() { throw new UnsupportedOperationException(); }
		@Override public Collection<V> values() { return _set; }
	}
}
