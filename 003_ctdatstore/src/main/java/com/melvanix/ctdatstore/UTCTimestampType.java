/*
 * Maps java.util.Date to a database column held as UTC text in the form "yyyy-MM-dd HH:mm:ss.SSS",
 * for use as a Hibernate UserType. nullSafeSet formats the value in the GMT zone. nullSafeGet
 * appends " GMT" before parsing, so the stored text always reads back as UTC whatever the JVM's
 * default zone is. Because Date is mutable, every cache and merge path goes through deepCopy.
 */
package com.melvanix.ctdatstore;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Stores dates as text in UTC ("yyyy-MM-dd HH:mm:ss.SSS") and reads them back as UTC.
 *
 */
public class UTCTimestampType implements UserType {

	@Override
	public int[] sqlTypes() {
		// Declared as TIMESTAMP, but the value is written with setString and read back with
		// getString.
		return new int[] { java.sql.Types.TIMESTAMP };
	}

	@Override
	public Class returnedClass() {
		return Date.class;
	}

	@Override
	public boolean equals( Object x, Object y ) throws HibernateException {
		return( x == null ? y == null : x.equals( y ) );
	}

	@Override
	public int hashCode( Object value ) throws HibernateException {
		return value.hashCode();
	}

	@Override
	public Object nullSafeGet( ResultSet rs, String[] names, Object owner ) throws HibernateException {
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS z" );
		try {
			String s = rs.getString( names[0] );
			// Text longer than 23 characters, for example with extra fractional-second digits, is
			// cut to 23 characters before the zone suffix is added.
			if( s.length() > "yyyy-MM-dd HH:mm:ss.SSS".length() )
				s = s.substring( 0, "yyyy-MM-dd HH:mm:ss.SSS".length() );
			
			s = s + " GMT";
			return sdf.parse( s );
		} catch( Exception e ) {
			// Any failure here yields null, including a null column, where s.length() throws.
			return null;
		}
	}
	
	/**
	 * Shared by every nullSafeSet call so formatted text carries zero offset.
	 */
	private static TimeZone utcZone = TimeZone.getTimeZone( "GMT" );

	@Override
	public void nullSafeSet( PreparedStatement st, Object value, int index ) throws HibernateException, SQLException {
		if( value == null ) {
			st.setNull( index, java.sql.Types.TIMESTAMP );
			return;
		}
		Date d = (Date)value;
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		sdf.setTimeZone( utcZone );
		st.setString( index, sdf.format( d ) );
	}

	@Override
	public Object deepCopy( Object value ) throws HibernateException {
		if( value == null )
			return null;
		// always copied as a plain Date
		return new Date( ((Date)value).getTime() ); 
	}

	@Override
	public boolean isMutable() {
		// A Date can be changed in place, so disassemble, assemble and replace each hand out a
		// fresh copy.
		return true;
	}

	@Override
	public Serializable disassemble( Object value ) throws HibernateException {
		return (Date)deepCopy( value );
	}

	@Override
	public Object assemble( Serializable cached, Object owner ) throws HibernateException {
		return deepCopy( cached );
	}

	@Override
	public Object replace( Object original, Object target, Object owner ) throws HibernateException {
		return deepCopy( original );
	}
}
