/*
 * JPA entity for one single sign-on configuration row in tbl_sso. It holds a type, a trimmed name,
 * an ordinal, an optional label, enabled and deleted flags, and audit columns inherited from
 * AuditableBase. Named settings live in an Attributes wrapper that is built with this entity as
 * its factory, so new entries come from create(). Hibernate loads and saves those entries through
 * getSsoAttributeMap into tbl_sso_attribute, while other code reaches the same wrapper through
 * getAttributes. SAML 2 settings are stored as attributes under the ATTRIB_SAML2_* keys.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.types.SsoUserType;
import biz.brarorex.pcng.service.auth.SamlConfigMethod;
import biz.brarorex.pcng.service.auth.SsoTypeEnum;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.hibernate.type.YesNoConverter;

@Entity
@Table(name="tbl_sso")
public class Sso
	extends AuditableBase
	implements AttributeBase.AttributeFactory<SsoAttribute>
{
	private static final long serialVersionUID = 1L;

	private String _name;

	private SsoTypeEnum _type;

	private long _ordinal;
	
	private @Nullable String _label;

	private boolean _enabled;

	private boolean _deleted;

	private @Nullable Date _deletedDate;

	/**
	 * The wrapper is created as the object is built and is given this entity as its factory.
	 * setAttributes can swap it out later, and after that the persisted map is read from the new
	 * wrapper.
	 */
	private Attributes<SsoAttribute> _symbolicKeyValuePairs =  new Attributes<SsoAttribute>(this);
	
	// Sso constructor
	public Sso() { }
	/**
	 * Apart from type and name, a new instance starts enabled, with ordinal 0 and not deleted; the
	 * name is trimmed through setName.
	 */
	public Sso( final SsoTypeEnum type, final String name )
	{
		
		setType( type );
		setName( name );
		setEnabled( true );

	}

	// Implements AttributeBase.AttributeFactory<SsoAttribute>
	@Override
	public SsoAttribute create( final String name, final String value )
	{
		// Attributes made through this factory always start with propagate set to false.
		return new SsoAttribute( name, value, false );
	}

	/**
	 * Ids come from the tbl_sequences row keyed "tbl_sso". The generator starts at 1000 and
	 * reserves 1000 ids each time it reads that row.
	 */
	public @Override @Id @Column(name="sso_id") @GeneratedValue(strategy=GenerationType.TABLE, generator="table-sequence-generator")
	@TableGenerator(name="table-sequence-generator", table="tbl_sequences", pkColumnName="sequence_name", pkColumnValue="tbl_sso", valueColumnName="sequence_next_hi_value", initialValue=1000, allocationSize=1000)
	long getId()
	{
		return super.getId();
	}

	// Sso name column
	public @Column(nullable=false) String getName()
	{
		return _name;
	}

	public void setName( final String name )
	{
		// The name is stored trimmed, so "  Main Login  " becomes "Main Login", and a null name
		// stays null.
		_name = normaliseName( name );
	}

	// Sso type column
	public @Column(name="type", length=10, nullable=false) @Type(SsoUserType.class) SsoTypeEnum getType()
	{
		return _type;
	}

	public void setType( final SsoTypeEnum type)
	{
		_type = type;
	}
	
	public @Column(nullable=false) long getOrdinal()
	{
		return _ordinal;
	}

	public void setOrdinal( final long sequence)
	{
		_ordinal = sequence;
	}
	
	public @Nullable String getLabel()
	{
		return _label;
	}

	public void setLabel(@Nullable final String label)
	{
		_label = label;
	}
	
	/**
	 * YesNoConverter stores the flag as a Y or N character instead of a boolean column.
	 */
	public @Column(nullable=false) @Convert(converter = YesNoConverter.class) boolean isEnabled()
	{
		return _enabled;
	}

	public void setEnabled( final boolean enabled )
	{
		_enabled = enabled;
	}
		
	public @Column(nullable=false) @Convert(converter = YesNoConverter.class) boolean isDeleted()
	{
		return _deleted;
	}

	public void setDeleted( final boolean deleted )
	{
		// This setter does not touch the deleted date, so callers set both when soft-deleting or
		// restoring a row.
		_deleted= deleted;
	}
	public @Column(name="deleted_date") @Temporal(TemporalType.TIMESTAMP) Date getDeletedDate()
	{
		return _deletedDate;
	}

	public void setDeletedDate( final Date deletedDate )
	{
		_deletedDate = deletedDate;
	}
	
	public @Override @Column(nullable=false) @Temporal(TemporalType.TIMESTAMP) Date getCreatedDate()
	{
		// Audit getters delegate to AuditableBase and only add not-null column mappings here.
		return super.getCreatedDate();
	}

	public @Override @Column(nullable=false) String getCreatedBy()
	{
		return super.getCreatedBy();
	}

	public @Override @Column(nullable=false) @Temporal(TemporalType.TIMESTAMP) Date getModifiedDate()
	{
		return super.getModifiedDate();
	}

	public @Override @Column(nullable=false) String getModifiedBy()
	{
		return super.getModifiedBy();
	}

	public @Override @Column(nullable=false) long getModifiedTicks()
	{
		return super.getModifiedTicks();
	}
	
	
	// SSO attribute SSOAttribute column

	public @ElementCollection @CollectionTable(name="tbl_sso_attribute", 
		joinColumns=@JoinColumn(name="sso_id", foreignKey=@ForeignKey(name="fk_tbl_sso_attribute")) 
		,indexes=@Index(columnList="attrib_name"))
	@MapKeyColumn(name="attrib_name") @Column(name="attrib_value") @Cascade( {
		  org.hibernate.annotations.CascadeType.ALL,
		  org.hibernate.annotations.CascadeType.DELETE_ORPHAN
	} )
	@Deprecated
	@Fetch(FetchMode.JOIN)
	Map<String, SsoAttribute> getSsoAttributeMap()
	{
		// Returns the wrapper's live map, keyed by attrib_name. FetchMode.JOIN loads it in the
		// same query as the Sso, and the ALL plus DELETE_ORPHAN cascade deletes rows for entries
		// removed from the map.
		return _symbolicKeyValuePairs.getMap();
	}

	public void setSsoAttributeMap( Map<String, SsoAttribute> ssoAttributeMap )
	{
		// The loaded map is handed to the existing wrapper rather than replacing the wrapper, so
		// it keeps this entity as its factory.
		_symbolicKeyValuePairs.setMap( ssoAttributeMap );
	}

	public @Transient Attributes<SsoAttribute> getAttributes()
	{
		return _symbolicKeyValuePairs;
	}

	public void setAttributes(Attributes<SsoAttribute> attributes)
	{
		_symbolicKeyValuePairs = attributes;
	}
	
	@Override
	public String toString()
	{
		// Only id, name and created date are printed; type and attributes are left out.
		return createToStringBuilder()
			.append( "id", getId() )
			.append( "name", getName() )
			.append( "createdDate", getCreatedDate() )
			.toString();
	}

	public static String normaliseName( final String name )
	{
		return StringUtils.trim( name );
	}
	
	/**
	 * Keys for SAML 2 settings, stored as ordinary entries in the attribute map.
	 */
	public static final String ATTRIB_SAML2_SP_ENTITY_ID = "saml2.sp-entity-id";
	public static final String ATTRIB_SAML2_SP_ACS_URL = "saml2.sp-acs-url";
	public static final String ATTRIB_SAML2_IDP_CONFIG_METHOD = "saml2.idp-config-method";
	public static final String ATTRIB_SAML2_IDP_METADATA_URL = "saml2.idp-metadata-url";
	public static final String ATTRIB_SAML2_IDP_METADATA_FILE = "saml2.idp-metadata-file";
	public static final String ATTRIB_SAML2_IDP_ENTITY_ID = "saml2.idp-entity-id";
	public static final String ATTRIB_SAML2_IDP_SSO_URL = "saml2.idp-sso-url";
	public static final String ATTRIB_SAML2_IDP_SIGNING_CERTIFICATE = "saml2.idp-signing-certificate";
	public static final String ATTRIB_SAML2_IDP_CERT_EXPIRY_DATE = "saml2.idp-cert-expiry-date";

	@Transient
	public SamlConfigMethod getSamlConfigMethod()
	{
		// Reads the config-method attribute as a SamlConfigMethod, passing MANUAL as the default.
		// The getter is transient, so it maps to no column.
		return getAttributes().getEnum( ATTRIB_SAML2_IDP_CONFIG_METHOD, SamlConfigMethod.class, SamlConfigMethod.MANUAL );
	}
}
