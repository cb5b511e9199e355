/*
 * Holds ad network configurations keyed by network, ad type and tag, plus one ordered list of
 * networks per ad type, and resolves them into a Plan for a requested tag. parse fills both from a
 * JSON document: configurations come from the networks section, keeping only entries for the
 * Android device id, and plan templates come from the mediation_plans section. getResolvedPlan
 * walks a template's networks in order and asks getConfig for each one, which prefers the exact
 * tag and falls back to the default tag. Adding a configuration or template under a key that is
 * already present replaces the earlier one.
 */
package com.obdaro.android.mediation.plans;

import static com.google.common.base.Preconditions.checkNotNull;

import com.obdaro.android.common.ads.DeviceType;
import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.plans.Configuration.ConfigKey;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public final class ConfigurableBlueprint implements Blueprint {
  /**
   * Filled by addConfig and read by getConfig; each combination of network, type and tag appears
   * at most once.
   */
  private Map<ConfigKey, Configuration> configurations =
  		new HashMap<ConfigKey, Configuration>();
  
  /** Ad type to {@link PlanTemplate} mapping */
  private Map<MediatedAdType, PlanTemplate> plans = 
  		new HashMap<MediatedAdType, PlanTemplate>();
 
  public static final String NETWORKS_KEY = "networks";
  public static final String DEVICES_KEY = "devices";
  public static final String AD_TYPES_KEY = "ad_types";
  public static final String CONFIGURATIONS_KEY = "configurations";
 
  public static final String MEDIATION_PLANS_KEY = "mediation_plans";
  public static final String SERVE_ORDER_KEY = "serve_order";
  
  public static final String NETWORK_ID_KEY = "network_id";
  public static final String DEVICE_ID_KEY = "device_id";
  public static final String AD_TYPE_ID_KEY = "ad_type_id";
  public static final String AD_TYPE_CLASS = "class";

  /**
   * Tag that getConfig falls back to when the requested tag has no configuration; in the JSON it
   * is an ordinary key under configurations.
   */
  public static final String DEFAULT_TAG = "default";

  public ConfigurableBlueprint() {
  }

  /**
   * configData is stored as its JSON text, so an adapter is handed the serialized node, e.g.
   * {"k":1}.
   */
  public void addConfig(String adNetworkId, String adTypeId, String
      tag, JsonNode configData, String className) {
  	checkNotNull(adNetworkId);
  	checkNotNull(adTypeId);
  	checkNotNull(tag);
  	checkNotNull(className);
  	checkNotNull(configData);
  	
  	MediatedAdType adType = MediatedAdType.instance(adTypeId);
  	
  	Configuration config = new Configuration(adNetworkId, adType, tag,
  			configData.toString(), className);
  	
  	this.addConfig(config);
  }
  
  public void addConfig(Configuration config) {
  	ConfigKey key = config.getKey();
  	
  	configurations.put(key, config);
  }

	/**
	 * Returns false and stores nothing when the list is empty, so an empty serve order never
	 * replaces an existing template for that ad type.
	 */
	private boolean addPlanTemplate(String adTypeId, List<String> adNetworkList) {
  	checkNotNull(adTypeId);
  	checkNotNull(adNetworkList);
  	
  	boolean result = false;
  	MediatedAdType adType = MediatedAdType.instance(adTypeId);
  	
  	// Copied so that later changes to the caller's list do not reach the template; Guava's copyOf
  	// throws on null entries.
  	List<String> ids = ImmutableList.copyOf(adNetworkList);
  	
  	if (!ids.isEmpty()) {
  		PlanTemplate toAdd = new PlanTemplate(adType, ids);
  		
  		this.addPlanTemplate(toAdd);
  		result = true;
  	}
  	
  	return result;
	}
	
	public void addPlanTemplate(PlanTemplate toAdd) {
		MediatedAdType adType = toAdd.getAdType();
		this.plans.put(adType, toAdd);
	}
	
	@Override
	public PlanTemplate getPlanTemplate(MediatedAdType key) {
		return this.plans.get(key);
	}
	
  @Override
	public Configuration getConfig(String networkId, 
      final MediatedAdType adType, String tag) {
    
		// first look for tag based configuration
    ConfigKey key = new ConfigKey(networkId, adType, tag);
  	// Example: for network a with tag home, an a/home entry wins; if it is absent, the a/default
  	// entry is returned; if both are absent, the result is null.
  	Configuration result = this.configurations.get(key);
  	
  	if (result == null) {
  	  // then search for default match
  	  ConfigKey defaultKey = new ConfigKey(networkId, adType, DEFAULT_TAG);
  	  result = this.configurations.get(defaultKey);
  	}
  	
  	return result;
  }
  
  @Override
  public Plan getResolvedPlan(MediatedAdType adType, String tag) {
    // An ad type with no template, or with a null or empty network list, gives a Plan on which
    // setConfigurations is never called.
    Plan resPlan = new Plan();
    
    PlanTemplate templatePlan = this.getPlanTemplate(adType);
    
    resPlan.setRequestedTag(tag);
    
    List<Configuration> resPlanConfigs = new ArrayList<Configuration>();
    
    if (templatePlan != null) {
      List<String> orderedNetworkList = templatePlan.getNetworkList();
      
      if ((orderedNetworkList != null) && !orderedNetworkList.isEmpty()) {
        Iterator<String> networkListItr = orderedNetworkList.iterator();
       
        // Networks with no configuration for this type are skipped, so with serve order a, b and
        // only b/default stored, the plan holds just b's default config.
        while(networkListItr.hasNext()) { 
          String networkId = networkListItr.next();
          Configuration config = this.getConfig(networkId, adType, tag);
          
          if (config != null) {
            resPlanConfigs.add(config);            
          }
        }
        
        resPlan.setConfigurations(resPlanConfigs);
      }
    }
    
    return resPlan;
  }
	
  @Override
	public String toString() {
  	StringBuffer buf = new StringBuffer();
  	
  	buf.append("Blueprint:\n");
  	
  	// Entries are numbered from 1 in HashMap iteration order, which need not match the order they
  	// were added.
  	if ((this.configurations != null) && !this.configurations.isEmpty()) {
	  	buf.append("Configurations:\n");
	  	int count = 1;
	  	for (Entry<ConfigKey, Configuration> entry: this.configurations
	  			.entrySet()) {
	  		ConfigKey key = entry.getKey();
	  		Configuration config = entry.getValue();
	  		buf.append(count++ + ": [" + key + "]=> " + config + "\n");
	  	}
  	}
  	
  	if ((this.plans != null) && !this.plans.isEmpty()) {
  		buf.append("Plans:\n");
  		int count = 1;
  		for (Entry<MediatedAdType, PlanTemplate> entry: this.plans.entrySet()) {
  			MediatedAdType key = entry.getKey();
  			PlanTemplate plan = entry.getValue();
  			
  			buf.append(count++ + ": [" + key + "]=> " + plan + "\n");
  		}
  	}
  	
  	return buf.toString();
  }
  
  // FACTORY METHODS
  public static Blueprint parse(InputStream stream) {
  	ConfigurableBlueprint bp = new ConfigurableBlueprint();
  	ObjectMapper mapper = new ObjectMapper();
  	
  	// An IOException is printed and the blueprint is returned with whatever was added before the
  	// failure, so callers get an empty or partial blueprint rather than an exception.
  	try {
  		JsonNode rootNode = mapper.readValue(stream, JsonNode.class);
  	  
  		// Harvest configurations
  		JsonNode networksRoot = rootNode.path(NETWORKS_KEY);

			if (!networksRoot.isMissingNode()) {
  			Iterator<JsonNode> networkNodes = networksRoot.iterator();
  			
  			while(networkNodes.hasNext()) {
  				JsonNode network = networkNodes.next();
  				String adNetworkId = network.path(NETWORK_ID_KEY).asText();
  				
  				// path returns a missing node for absent fields, and iterating a missing node
  				// yields nothing, so absent sections add nothing instead of throwing.
  				Iterator<JsonNode> deviceNodes = network.path(DEVICES_KEY).iterator();
  				
  				while (deviceNodes.hasNext()) {
  					JsonNode device = deviceNodes.next();
  					String deviceId = device.path(DEVICE_ID_KEY).asText();
  					
  					Iterator<JsonNode> adTypeNodes = device.path(AD_TYPES_KEY).iterator();
  					
  					while (adTypeNodes.hasNext()) {
  						JsonNode adType = adTypeNodes.next();
  						
  						String adTypeId = adType.path(AD_TYPE_ID_KEY).asText();
  						String className = adType.path(AD_TYPE_CLASS).asText();
  						
  						JsonNode configurationsNode = adType.path(CONFIGURATIONS_KEY);
  						// Each field name under configurations is a tag, and its value becomes the
  						// config data for that network, ad type and tag.
  						Iterator<String> configurationTags = configurationsNode.fieldNames();
  						
  						while (configurationTags.hasNext()) {
  							String tag = configurationTags.next();
  							// the default tag is treated as any other tag
  							JsonNode config = configurationsNode.path(tag);
  							
  							// Entries for other device ids are read but dropped.
  							if (DeviceType.ANDROID.getId().equals(deviceId)) {
  								bp.addConfig(adNetworkId, adTypeId, tag, config, className);
  							}
  						}
  					}
  				}
  			}

			}

  		// Harvest plans
  		JsonNode plansRoot = rootNode.path(MEDIATION_PLANS_KEY);

			if (!plansRoot.isMissingNode()) {
				Iterator<JsonNode> planNodes = plansRoot.iterator();
  			
  			while(planNodes.hasNext()) {
  				JsonNode plan = planNodes.next();
  				String adTypeId = plan.path(AD_TYPE_ID_KEY).asText();
  				JsonNode serveOrderNode = plan.path(SERVE_ORDER_KEY);
  				
  				if (!serveOrderNode.isMissingNode()) {
  					List<String> serveOrder = new ArrayList<String>();
  					Iterator<JsonNode> serveOrderElements = serveOrderNode.elements();
  					
  					while (serveOrderElements.hasNext()) {
  						JsonNode element = serveOrderElements.next();
  						String adNetworkId = element.asText();
  						
  						// Blank network ids are dropped; if every id is dropped, addPlanTemplate
  						// stores no template.
  						if ((adNetworkId != null) && !"".equals(adNetworkId)) {
    						serveOrder.add(adNetworkId);
  						}
  					}
  				
  					// A later plan for the same ad type id replaces an earlier one.
  					bp.addPlanTemplate(adTypeId, serveOrder);
  				}
  			}
  		}
  		
  	} catch (IOException e) {
			e.printStackTrace();
		}
  	
  	return bp;
  }
}
