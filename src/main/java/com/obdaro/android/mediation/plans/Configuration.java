/*
 * Describes one ad network setup: the adapter class to load and the config text to hand it,
 * identified by a ConfigKey of network id, ad type and tag. The key drives equality and hashing,
 * so configurations land on the same map entry in a blueprint exactly when all three parts are
 * equal. The outer class defines no equals of its own. Every part is required and fixed at
 * construction.
 */
package com.obdaro.android.mediation.plans;

import static com.google.common.base.Preconditions.checkNotNull;

import com.obdaro.android.mediation.MediatedAdType;
import com.google.common.base.Objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public final class Configuration {
	private final ConfigKey key;
  private final String className;
	private final String configData;

	public Configuration(
	    String adNetworkId, MediatedAdType adType, 
	    String tag, String configData, String className) {
		checkNotNull(adNetworkId);
		checkNotNull(adType);
		checkNotNull(tag);
		checkNotNull(configData);
		checkNotNull(className);

		this.key = new ConfigKey(adNetworkId, adType, tag);
		this.className = className;
		this.configData = configData;
	}

	/**
	 * Network, type and tag are read through the key, so they always match the values that
	 * equality and hashing use.
	 */
	public String getAdNetwork() {
		return this.getKey().getNetwork();
	}

	public MediatedAdType getAdType() {
	  return this.getKey().getType();
	}
	
	public String getTag() {
	  return this.getKey().getTag();
	}
	
	public String getConfigData() {
		return this.configData;
	}

	public String getAdapterClassName() {
		return this.className;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(Configuration.class)
				.add("Key", this.key)
				.add("Data", this.configData)
				.add("Class Name", this.className)
				.toString();
	}

  public ConfigKey getKey() {
    return this.key;
  }
  
  /**
   * Used as a HashMap key: equals compares all three fields, and hashCode returns a value cached
   * from the same three, which keeps the two consistent.
   */
  public static class ConfigKey implements Serializable {
    private static final long serialVersionUID = 6373302004042865957L;
    
    private final String networkId;
    private final MediatedAdType type;
    private final String tag;
    private transient int hashCode;
    
    public ConfigKey(String networkId, MediatedAdType type, String tag) {
      checkNotNull(networkId);
      checkNotNull(type);
      checkNotNull(tag);
      
      this.networkId = networkId;
      this.type = type;
      this.tag = tag;
      
      // All fields are final, so the hash is computed once here (and in readObject) and
      // hashCode only returns it.
      calculateHashCode();
    }
    
    public String getNetwork() {
      return this.networkId;
    }

    public MediatedAdType getType() {
      return this.type;
    }
    
    public String getTag() {
      return this.tag;
    }
    
    @Override
    public boolean equals(Object o) {
      // Returns true at once on identity; anything that is not a ConfigKey, including null, is
      // unequal.
      boolean result = (o == this);
      
      if (!result && (o instanceof ConfigKey)) {
        ConfigKey that = (ConfigKey) o;
        
        result = (Objects.equal(this.networkId, that.networkId) &&
            Objects.equal(this.type, that.type) &&
            Objects.equal(this.tag, that.tag));
      }
      
      return result;
    }
    
    @Override
    public int hashCode() {
      return hashCode;
    }
    
    private void calculateHashCode() {
      hashCode = Objects.hashCode(
        this.networkId,
        this.type,
        this.tag);
    }

    /**
     * The hash is transient, so a key read back from its serialized form computes it again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      calculateHashCode();
    }
    
    @Override
    public String toString() {
      return Objects.toStringHelper(ConfigKey.class)
          .add("Ad Network Id", this.networkId)
          .add("Ad Type", this.type)
          .add("Tag", this.tag)
          .toString();
    }
  }
}
