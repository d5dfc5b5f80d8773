/*
 * Collects per-service request statistics and lifecycle events for one metric over a fixed series
 * of time slices, then renders them as JSON, CSV or HTML. The constructor creates an empty
 * statistics array for each filtered service, sized to the slice count. It also creates a
 * lifecycle holder for each service whose name matches a prefix and a suffix. Callers merge each
 * machine's data through addMachineData and addMachineLifecycleData, call sort, and then call a
 * renderer. Each renderer walks the metric's queries, their resources and metric types, and the
 * slices. An empty slice may fall back to getInstanceCountInRange, which reads the lifecycle
 * events. All keys, labels and markup come from decryptString, which decodes table entries on
 * first use and caches them.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.ServiceLifeTimeEvent;
import com.esri.arcgis.discovery.statistics.ServiceLifecycleEvents;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MetricReport {

	/**
	 * Maps each service to one ServiceStatistics slot per time slice, index-aligned with
	 * timeSlices. A slot stays null until addMachineData merges a value for that slice, and the
	 * renderers treat null as "no data".
	 */
	HashMap<String, ServiceStatistics[]> statisticsByService;
	/**
	 * Lifecycle events per service. The constructor seeds entries only for services matching the
	 * prefix and suffix test, but addMachineLifecycleData adds any service it is given.
	 */
	HashMap<String, ServiceLifecycleEvents> lifecycleByService;
	/**
	 * The report's time slices. Their order fixes both the column order of the output and the
	 * meaning of each index in the statistics arrays.
	 */
	TimeSpan[] timeSlices;
	Metric metric; 
	
	/**
	 * Returns the live map rather than a copy, so changes a caller makes to it or to its arrays
	 * alter what the renderers print.
	 */
	public HashMap<String, ServiceStatistics[]>
	getConsolidatedData() {
		return statisticsByService;
	}

	public TimeSpan[] getTimeSlices() {
		return timeSlices;
	}

	public Metric getMetric() {
		return metric;
	}

	/**
	 * Needs non-null filteredServices and timeSlices, since the length of timeSlices and the
	 * elements of filteredServices are read at once. A duplicate name in a Set cannot occur, so
	 * each service gets exactly one array.
	 */
	public MetricReport(Set<String> filteredServices, 
			   	  		TimeSpan[] timeSlices,
	                    Metric metric) {
		super();
		this.statisticsByService = new HashMap<String, ServiceStatistics[]>();
		this.lifecycleByService = new HashMap<String, ServiceLifecycleEvents>();
		this.timeSlices = timeSlices;
		this.metric = metric;
		
		// Every array gets the same length as timeSlices, so index m in a service's array always
		// refers to timeSlices[m]. A zero-length slice array yields empty arrays and empty value
		// lists in the output.
		int len = timeSlices.length;
		for (String filteredService: filteredServices) {
			statisticsByService.put(filteredService, new ServiceStatistics[len]);
		  }
		
		// A second pass keeps the lifecycle setup separate. Only names that both start and end
		// with the decoded markers get an empty ServiceLifecycleEvents. For any other service,
		// getInstanceCountInRange returns null until lifecycle data is merged for it.
		for (String filteredService: filteredServices) {
			    if(filteredService.startsWith(decryptString(-18530, 18565)) && filteredService.endsWith(decryptString(-18544, 24611))) {
		    	  lifecycleByService.put(filteredService, new ServiceLifecycleEvents());
		      }
		 }
	}


	/**
	 * Builds one JSON object holding the metric name and metadata, the slice end times, and, per
	 * query, an array of objects that each carry a resource, a metric type and one value per
	 * slice.
	 */
	public JSONObject toJSON() {
		JSONObject start = new JSONObject();
		
		String metricName = metric.getMetricName();
		start.put(decryptString(-18505, 2057), metricName);
        String metadata = metric.getMetadata();
        start.put(decryptString(-18510, -9757), metadata);
        
		// With no services there is nothing to tabulate, so only the name and metadata are
		// returned. The null test guards against a map that was never set.
		if ((statisticsByService == null) || (statisticsByService.size() <= 0)) return start; 

		JSONArray timeSlicesarr = new JSONArray();
		
		// Slice labels are the raw end-time values from TimeSpan.endTime, not formatted dates.
		// When timeSlices is null the key is left out entirely.
		if(timeSlices!=null) {
			for(int i = 0; i<timeSlices.length; i++) {
			 timeSlicesarr.put(timeSlices[i].endTime());
		    }
		    start.put(decryptString(-18524, 24084), timeSlicesarr);
		}
		
		JSONArray jSONresources = new JSONArray();

		MetricQuery metricQuerys[] = metric.getMetricQueries();
		int querysLen = metricQuerys.length;
		// Each query becomes its own inner array in the result, so the output nests query, then
		// (resource, metric type) pair, then per-slice values.
		for(int j = 0; j<querysLen; j++)
		{

			MetricQuery query = metricQuerys[j];
			
			String[] resources = query.resources;
			final String[] metrictypes = query.metrictypes;
			JSONArray jSONresources2 = new JSONArray();
		    for(String service: resources) {
			 for(String setting:metrictypes) {				
				JSONObject jsonind = new JSONObject();
				
				// A resource that was not among the constructor's filtered services has no array.
				// Its pair is skipped, so it produces no entry in the output.
				ServiceStatistics[] statisticsArray = statisticsByService.get(service);
	        	
				if(statisticsArray == null) {
					continue;
				}
				
		        JSONArray jsonsetting = new JSONArray();
		        for (int m = 0; m < statisticsArray.length; m++) {
		         // A null metric type adds no values, but the object for the pair is still emitted
		         // with an empty value array.
		         if(setting != null) {			        
			 	        // An empty slot is not an error. For the types tested here, on a resource
			 	        // whose name has the required prefix, the lifecycle data may give an
			 	        // instance count of 0. Otherwise the slot is written as JSON null so the
			 	        // array keeps one element per slice.
			 	        if((statisticsArray[m] == null)&&(!setting.equals(decryptString(-18500, 6471)))) {
			 	        	if(((setting.equals(decryptString(-18539, 6110)))||(setting.equals(decryptString(-18545, -4558))))&&service.startsWith(decryptString(-18506, -17717))) 
			 	        	{    Integer v = getInstanceCountInRange(service,timeSlices[m].startTime(), timeSlices[m].endTime());
			 	        	     if(v==null) jsonsetting.put(JSONObject.NULL);
			 	        	     else jsonsetting.put(v);
			 	        	     // The continue skips the type dispatch below, which would
			 	        	     // dereference the null slot.
			 	        	     continue;
			 	        	}
			 	        	jsonsetting.put(JSONObject.NULL);
			 	        	continue;
			 	        }
						
			 	        if (setting.equals(decryptString(-18502, 3647))) {
	                    	jsonsetting.put(statisticsArray[m].getTotalRequests());
			 	        } else if (setting.equals(decryptString(-18523, -26985))) {
	                    	jsonsetting.put(statisticsArray[m].getFailedRequests());
			 	        } else if (setting.equals(decryptString(-18513, 5304))) {
	                    	// The reported timeout count is the sum of usage timeouts and wait
	                    	// timeouts. For example, 3 and 2 give 5.
	                    	int totalTimedOutRequests = statisticsArray[m].getUsageTimedoutRequests() + statisticsArray[m].getWaitTimedoutRequests();
	                    	jsonsetting.put(totalTimedOutRequests);
			 	        } else if (setting.equals(decryptString(-18537, -949))) {
	                    	// A slice that recorded no response times writes null instead of a
	                    	// maximum or average, so no value is reported when there were no
	                    	// samples.
	                    	if (statisticsArray[m].getResponseTimesStatistic().getCount() == 0) {
	                    		jsonsetting.put(JSONObject.NULL);
	                        } else {
	                        	jsonsetting.put(statisticsArray[m].getResponseTimesStatistic().getMaximum());
	                        }
			 	        } else if (setting.equals(decryptString(-18542, 6966))) {
	                        if (statisticsArray[m].getResponseTimesStatistic().getCount() == 0) {
	                            jsonsetting.put(JSONObject.NULL);
	                        } else {
	                        	jsonsetting.put(statisticsArray[m].getResponseTimesStatistic().average());
	                        }
			 	        } else if (setting.equals(decryptString(-18518, 2892))) {
	                    	// The maximum running-instance count is cast to int, dropping any
	                    	// fraction. The average on the next branch is left unrounded.
	                    	jsonsetting.put((int) statisticsArray[m].getRunningInstancesStatistic().getMaximum());
			 	        } else if (setting.equals(decryptString(-18549, 11838))) {
	                    	jsonsetting.put(statisticsArray[m].getRunningInstancesStatistic().average());
			 	        } else if (setting.equals(decryptString(-18533, 10256))) {
	                    	JSONArray jsonserviceNames = new JSONArray();  
	                        // This type lists the lifecycle services that getActiveServiceNames
	                        // does not find stopped in slice m. It is the one type still evaluated
	                        // when the slot is null.
	                        String[] activeServiceNames = getActiveServiceNames(m);
	                        for(String serviceName:activeServiceNames) {
	                        	jsonserviceNames.put(serviceName);
	                        }
	                  
	                        jsonsetting.put(jsonserviceNames);
			 	        } else {
	                    	// An unrecognised metric type still produces a cell: a decoded prefix
	                    	// followed by the type name, so the slice count stays aligned.
	                    	jsonsetting.put(decryptString(-18508, 5424) + setting);
			 	        }
		            
		         }
				
		        }
		        
		        // The object is filled only after its value array is complete, and is then added
		        // to the current query's array.
		        jsonind.put(decryptString(-18551, -16616), service);
		        jsonind.put(decryptString(-18519, -31746), setting);
		        jsonind.put(decryptString(-18540, -22046), jsonsetting);
		        jSONresources2.put(jsonind);
		     }
		    }
		    jSONresources.put(jSONresources2);
	      }   
		
		// The per-query arrays are attached under one key only after every query has been
		// rendered.
		start.put(decryptString(-18515, 31231), jSONresources);

		return start;
	}
	
	/**
	 * Renders a header row naming each (metric type, resource) column and then one row per time
	 * slice, whose first field is the slice end time formatted with the decoded date pattern.
	 */
	public String toCSV() {
		StringBuffer csv = new StringBuffer("");	  
		SimpleDateFormat sdf = new SimpleDateFormat(decryptString(-18543, 13344));
	    // As in toJSON, an empty report gives an empty string, in this case without even a header.
	    if ((statisticsByService == null) || (statisticsByService.size() <= 0)) return csv.toString();
		csv.append(decryptString(-18497, -4027));
		
		MetricQuery queries[] = metric.getMetricQueries();
		for(int j = 0; j<queries.length; j++)
		{

			MetricQuery query = queries[j];
			String[] resources = query.resources;
			final String[] metrictypes = query.metrictypes;
			// The header lists every resource of every query, including resources that have no
			// statistics array.
			for(int i = 0; i < resources.length;i++){
				for(int k = 0; k<metrictypes.length; k++)
				 csv.append("" + metrictypes[k] +(decryptString(-18527, 20605))+ resources[i]);
			}
			
		}
		
		if(timeSlices!=null) {
			for(int i = 0; i<timeSlices.length; i++) {
				csv.append(decryptString(-18535, 4272));
				// The end time is treated as epoch milliseconds by wrapping it in a Date before
				// formatting.
				csv.append(sdf.format(new Date(timeSlices[i].endTime())));
			    	
			 for(MetricQuery query:queries) {			
				final String[] resources = query.resources;
				final String[] metrictypes = query.metrictypes;
			 for(String resource:resources) {			    
			    for(String metrictype:metrictypes) {
			    	
			    	csv.append("");
			    	
			    	ServiceStatistics[] statisticsArray = statisticsByService.get(resource);
			    	// A resource absent from the report adds nothing to the row.
			    	if(statisticsArray == null) continue;
			    	
			    	// For an empty slot, only the two tested types on a prefixed resource can
			    	// produce output: the instance count, when the lifecycle data gives one. Every
			    	// other case leaves the cell empty.
			    	if((statisticsArray[i] == null)&&(!metrictype.equals(decryptString(-18533, 10256)))) {
			    		if((metrictype.equals(decryptString(-18502, 3647))||metrictype.equals(decryptString(-18513, 5304))) && resource.startsWith(decryptString(-18530, 18565))) {
			    			Integer v = getInstanceCountInRange(resource,timeSlices[i].startTime(), timeSlices[i].endTime());
			    			if(v!=null) csv.append(v);
			    		}
			    		continue;
			    	}
			    	
			   if (metrictype.equals(decryptString(-18502, 3647))) {
            	   csv.append(statisticsArray[i].getTotalRequests());
			   } else if (metrictype.equals(decryptString(-18520, 8767))) {
            	   csv.append(statisticsArray[i].getFailedRequests());
			   } else if (metrictype.equals(decryptString(-18513, 5304))) {
            	   int totalTimedOutRequests = statisticsArray[i].getUsageTimedoutRequests() + statisticsArray[i].getWaitTimedoutRequests();
                   csv.append(totalTimedOutRequests);
			   } else if (metrictype.equals(decryptString(-18529, 31814))) {
                   // When no response times were recorded, nothing is written, rather than a zero.
                   if (statisticsArray[i].getResponseTimesStatistic().getCount() != 0)
                	   csv.append(statisticsArray[i].getResponseTimesStatistic().getMaximum());
			   } else if (metrictype.equals(decryptString(-18547, 7031))) {
                   if (statisticsArray[i].getResponseTimesStatistic().getCount() != 0)
                	   csv.append(statisticsArray[i].getResponseTimesStatistic().average());
			   } else if (metrictype.equals(decryptString(-18499, -2522))) {
                   csv.append((int) statisticsArray[i].getRunningInstancesStatistic().getMaximum());
			   } else if (metrictype.equals(decryptString(-18541, 630))) {
                   csv.append(statisticsArray[i].getRunningInstancesStatistic().average());
			   } else if (metrictype.equals(decryptString(-18533, 10256))) {
            	   // The active names for slice i are appended one after another, with only the
            	   // empty string between them.
            	   String[] activeServiceNames = getActiveServiceNames(i);
                   for (String serviceName : activeServiceNames) {
                       csv.append(serviceName + "");
                   }
			   } else {
            	   csv.append(decryptString(-18552, -22636) + metrictype);
			    }
			
			}
			
		    }
		  }
		}
			// Ends each slice row with a decoded terminator after all queries have been written.
			csv.append(decryptString(-18526, -28805));
	  }
		return csv.toString();
	}
	
	/**
	 * Produces an HTML document that opens with the metric name. If there are no services it is
	 * closed at once; otherwise it holds a table with a header cell per (metric type, resource)
	 * and one row per slice.
	 */
	public String toHTML() {
		StringBuffer html = new StringBuffer(decryptString(-18498, -10986) + metric.getMetricName() + decryptString(-18534, -8483));
		// The same closing fragment used at the end is appended here, so the empty report is still
		// a complete document.
		if ((statisticsByService == null) || (statisticsByService.size() <= 0))  {
			html.append(decryptString(-18522, -29080));
			return html.toString();
		}

		html.append(decryptString(-18548, 15563));
		html.append(decryptString(-18517, 8857));
		html.append(decryptString(-18512, -18505));
	
		MetricQuery queries[] = metric.getMetricQueries();
		for(int j = 0; j<queries.length; j++)
		{

			MetricQuery query = queries[j];
			
			String[] resources = query.resources;
			final String[] metrictypes = query.metrictypes;
			for(int i = 0; i < resources.length;i++){
				for(int k = 0; k<metrictypes.length; k++)
				 html.append(decryptString(-18550, -21943) + metrictypes[k] +decryptString(-18532, 21917)+ resources[i] +decryptString(-18521, 9052));
			}
			
		}
		html.append(decryptString(-18511, 24362));
		
		if(timeSlices!=null) {
			for(int i = 0; i<timeSlices.length; i++) {
			// Each row starts with the raw end-time value, unlike toCSV, which formats it as a
			// date.
			html.append(decryptString(-18507, -16634) + timeSlices[i].endTime() + decryptString(-18528, -21508));
			
		  for(MetricQuery query:queries) {			
			final String[] resources = query.resources;
			final String[] metrictypes = query.metrictypes;
		    for(String resource:resources) {
		    for(String metrictype:metrictypes) {
		    	ServiceStatistics[] statisticsArray = statisticsByService.get(resource);
		    	// A missing resource or a null metric type is skipped before any cell is opened,
		    	// so no empty cell is written for it.
		    	if((statisticsArray == null)||(metrictype==null)) continue;
		    	html.append(decryptString(-18525, -22410));
		    	
		    	
		    	// An empty slot writes the lifecycle instance count for the tested types on
		    	// prefixed resources, a decoded placeholder when that count is null, or a
		    	// different placeholder for other types. Each of these cells is closed before the
		    	// continue.
		    	if((statisticsArray[i] == null)&&(!metrictype.equals(decryptString(-18533, 10256)))) {
		    		if(((metrictype.equals(decryptString(-18502, 3647)))||(metrictype.equals(decryptString(-18513, 5304))))&&resource.startsWith(decryptString(-18530, 18565))) {
		    			Integer v = getInstanceCountInRange(resource,timeSlices[i].startTime(), timeSlices[i].endTime());
		    			if(v==null) html.append(decryptString(-18501, 13821));
		    			else html.append(v);
		    			html.append(decryptString(-18528, -21508));
		    			continue;
		    		}
		    		html.append(decryptString(-18514, -14296));
		    		html.append(decryptString(-18528, -21508));
		    		continue;
		    }
		   
		   if (metrictype.equals(decryptString(-18502, 3647))) {
                  html.append(statisticsArray[i].getTotalRequests());
		   } else if (metrictype.equals(decryptString(-18520, 8767))) {
                  html.append(statisticsArray[i].getFailedRequests());
		   } else if (metrictype.equals(decryptString(-18513, 5304))) {
            	  int totalTimedOutRequests = statisticsArray[i].getUsageTimedoutRequests() + statisticsArray[i].getWaitTimedoutRequests();
                  html.append(totalTimedOutRequests);
		   } else if (metrictype.equals(decryptString(-18529, 31814))) {
            	  // A slice without response-time samples gets a decoded placeholder instead of a
            	  // number. The average branch below does the same with its own placeholder.
            	  if (statisticsArray[i].getResponseTimesStatistic().getCount() != 0)
                  html.append(statisticsArray[i].getResponseTimesStatistic().getMaximum());
            	  else
            		  html.append(decryptString(-18538, 9056));
		   } else if (metrictype.equals(decryptString(-18547, 7031))) {
            	  if (statisticsArray[i].getResponseTimesStatistic().getCount() != 0)
                  html.append(statisticsArray[i].getResponseTimesStatistic().average());
            	  else
            		  html.append(decryptString(-18536, -26504));
		   } else if (metrictype.equals(decryptString(-18499, -2522))) {
                  html.append((int) statisticsArray[i].getRunningInstancesStatistic().getMaximum());
		   } else if (metrictype.equals(decryptString(-18541, 630))) {
                  html.append(statisticsArray[i].getRunningInstancesStatistic().average());
		   } else if (metrictype.equals(decryptString(-18533, 10256))) {
            	  // Active service names are written between an opening and a closing fragment,
            	  // each name wrapped by its own fragments.
            	  html.append(decryptString(-18509, -12576));
            	  String[] activeServiceNames = getActiveServiceNames(i);
                  for (String serviceName : activeServiceNames) {
                	  html.append(decryptString(-18503, 21472) +serviceName + decryptString(-18531, 12170));
                  }
                  html.append(decryptString(-18516, -31089));
		   } else {
            	  html.append(decryptString(-18552, -22636) + metrictype);
		    }
		   
		   // Every cell that reaches the type dispatch is closed here, including cells for unknown
		   // types.
		   html.append(decryptString(-18528, -21508));

	    }
	   }
	  }
	  }
			html.append(decryptString(-18546, -737));
	}
		
		html.append(decryptString(-18522, -29080));
		
		
		return html.toString();
	}

	/**
	 * Merges one machine's per-slice statistics into the report. Services the report was not built
	 * with are ignored. Each machine array must be no longer than the report's slice count, or
	 * indexing runs past the report's array.
	 */
	public void addMachineData(HashMap<String, ServiceStatistics[]> machineData) {
		Iterator<String> itr = machineData.keySet().iterator();
		while(itr.hasNext()) {
			String service = itr.next();
			ServiceStatistics[] statisticsArray = statisticsByService.get(service);
			if(statisticsArray != null) {
				   ServiceStatistics[] machineStatisticsArray = machineData.get(service);
				   for(int i = 0; i< machineStatisticsArray.length; ++i) {
					   if(machineStatisticsArray[i] != null) { 
						   // The first value for a slot is wrapped in a new ServiceStatistics, so
						   // the report does not hold the machine's own object when include adds
						   // later machines to it. For example, machines with 4 and 6 total
						   // requests in one slice are combined into the report's own object.
						   if(statisticsArray[i] == null) { 
							   statisticsArray[i] = new ServiceStatistics(machineStatisticsArray[i]);
						   } 
						   else {
							   statisticsArray[i].include(machineStatisticsArray[i]); 
						   } 
					   } 
				   }	 
			}//end if
			
		}//end while
		
	}
	
	/**
	 * Unlike addMachineData, this creates a lifecycle holder for any service it has not seen, then
	 * merges the machine's events into it. A service present on several machines therefore
	 * accumulates events from all of them.
	 */
	public void addMachineLifecycleData(HashMap<String, ServiceLifecycleEvents> machineData) {
		Iterator<String> itr = machineData.keySet().iterator();
		while(itr.hasNext()) {
			String service = itr.next();
			ServiceLifecycleEvents events = machineData.get(service);
			if(lifecycleByService.get(service)==null)
				lifecycleByService.put(service, new ServiceLifecycleEvents());
			lifecycleByService.get(service).merge(events);		
		}
	}
	
	/**
	 * Sorts each service's lifecycle events. getInstanceCountInRange reads events in list order
	 * and its result depends on that order, so this should run after every lifecycle merge and
	 * before rendering.
	 */
	public void sort() {
		Iterator<String> itr = lifecycleByService.keySet().iterator();
		while(itr.hasNext()) {
			String service = itr.next();
			ServiceLifecycleEvents events = lifecycleByService.get(service);	
			if(events!=null) events.sort();
		}
	}
	
	/**
	 * Lists the lifecycle services whose names end with the decoded suffix and that
	 * getInstanceCountInRange does not find stopped in the slice, that is, those for which it
	 * returns null. The order follows the HashMap's key iteration, so it is not fixed.
	 */
	private String[] getActiveServiceNames(int slice) {
		List<String> serviceNames = new ArrayList<String>();
		for( final String symbolicName : lifecycleByService.keySet() ) {
			if ( symbolicName.endsWith(decryptString(-18504, -4283)) ) {
			    Integer v = getInstanceCountInRange(symbolicName, timeSlices[slice].startTime(), timeSlices[slice].endTime());
			    if(v==null) serviceNames.add( symbolicName );
			}
		}
		return serviceNames.toArray(new String[0]);
	}

	/**
	 * Returns 0 when the service's events show it stopped within [start, end], and null otherwise,
	 * including when the service has no lifecycle entry. It never returns a positive count.
	 */
	private Integer getInstanceCountInRange(String service,long start,long end) {
		ServiceLifecycleEvents events = lifecycleByService.get(service);
		if(events == null) return null;
	   boolean stopped = false; 
	   List<ServiceLifeTimeEvent> serviceLifetimeEvents = events.getServiceLifetimeEvents();
	   ServiceLifeTimeEvent[] timeevents = serviceLifetimeEvents.toArray(new ServiceLifeTimeEvent[serviceLifetimeEvents.size()]);
	    
		  // Walks events in list order with a single flag. An event coded 1 before end sets the
		  // flag. An event coded 2 at or before start clears it. Any other event stamped exactly
		  // at end returns 0 at once. For the slice [100, 200], the events (1 at 150) give 0,
		  // while (1 at 50, then 2 at 80) give null.
		  for(int i = 0; i < timeevents.length; i++ ){
		   if(timeevents[i].event == 1 && timeevents[i].timestamp < end) { stopped = true;  continue;}
		   if(timeevents[i].event == 2 && timeevents[i].timestamp <= start) { stopped = false;  continue;}
		   if((timeevents[i].timestamp == end)) { return 0;}
	      }
		   // The final flag decides: still stopped after the walk gives 0, otherwise null.
		   if(stopped)  return 0; else return null;
	}
	
	
	   	    /**
	   	     * Packed string table filled by the static block, with one entry per index that
	   	     * decryptString can compute.
	   	     */
	   	    private static  final String[]  encodedStrings;
		  	/**
		  	 * Per-index cache of decoded strings, filled lazily by decryptString. It is not
		  	 * synchronized, so concurrent first calls may decode the same entry twice.
		  	 */
		  	private static  final String[]  decodedStrings;

		  	// Unpacks the two packed string tables into encodedStrings; each chunk is XOR-masked with a seed and a 7-step key.
		  	static {
		  		String[] strings = new String[56];
		  		int count = 0;
		  		String packed = "";
		  		int packedLength = packed.length();
		  		int chunkLength = 6;
		  		int offset = -1;
		  		int seed = 89;
		  		boolean secondTable = false;
		  		while (true) {
		  			// An empty packed table stops unpacking at once, before any substring is
		  			// taken.
		  			if (packedLength == 0) break;
		  			offset++;
		  			// Each chunk starts one character after the offset, because that character
		  			// holds the chunk's length. offset begins at -1 so the first chunk starts at
		  			// index 0 and uses the preset length.
		  			char[] chunkChars = packed.substring(offset, offset + chunkLength).toCharArray();
		  			int n = 0;
		  			do {
		  				int mask;
		  				switch (n % 7) {
		  				  case 0: mask = 86; break;
		  				  case 1: mask = 6; break;
		  				  case 2: mask = 67; break;
		  				  case 3: mask = 89; break;
		  				  case 4: mask = 5; break;
		  				  case 5: mask = 35; break;
		  				  default: mask = 76;
		  				}
		  				// Each character is XORed with the table's seed combined with a mask that
		  				// cycles through seven values by position.
		  				chunkChars[n] = (char) (chunkChars[n] ^ (seed ^ mask));
		  				n++;
		  			} while (n < chunkChars.length);
		  			// Interning makes equal unpacked strings share one instance.
		  			strings[count++] = new String(chunkChars).intern();
		  			offset += chunkLength;
		  			if (offset < packedLength) {
		  				// The character after a chunk gives the length of the next chunk, so the
		  				// tables carry no separators.
		  				chunkLength = packed.charAt(offset);
		  				continue;
		  			}
		  			// After the second table is used up, unpacking stops. Before that, the state
		  			// is reset with the second table's seed and first chunk length.
		  			if (secondTable) {
		  				break;
		  			}
		  			secondTable = true;
		  			packed = "";
		  			packedLength = packed.length();
		  			chunkLength = 5;
		  			offset = -1;
		  			seed = 37;
		  		}
		  		encodedStrings = strings;
		  		// All cache slots start null, so every entry is decoded on its first request.
		  		decodedStrings = new String[56];
		  	}

	    /**
	     * Returns the decoded string for a key, decoding the table entry once and serving later
	     * calls from decodedStrings.
	     */
	    private static String decryptString(int key, int cipher) {

	   		// The key is XORed with a fixed mask and cut to 16 bits to give the table index. For
	   		// example, -18530 gives 38. An index of 56 or more would overrun both arrays.
	   		int index = (key ^ 0xffffb7b8) & 0xFFFF;

	   		if (null == decodedStrings[index]) {

	   			// A missing table entry is treated as empty, which decodes to an empty string
	   			// instead of failing.
	   			char[] charringChars = encodedStrings[index] == null ? new char[0] : encodedStrings[index].toCharArray();

	   			// The cipher argument supplies two byte seeds, its low byte and its second byte.
	   			// For example, 18565 gives 133 and 72.
	   			int cipherlow = cipher & 0xFF;
	   			int cipherhig = (cipher & 0xFFFF) >>> 8;

	   			// The first character's low byte selects a substitution value from the table
	   			// below. An empty entry uses slot 0.
	   			int index1 = (charringChars.length == 0 ? 0 : charringChars[0] & 0xFF);

	   			int k1 = 0;
	   			switch (index1) {
	   			  case  0: k1= 0x000000E3; break;
	   			  case  1: k1= 0x00000063; break;
	   			  case  2: k1= 0x00000029; break;
	   			  case  3: k1= 0x000000BF; break;
	   			  case  4: k1= 0x00000005; break;
	   			  case  5: k1= 0x000000F9; break;
	   			  case  6: k1= 0x00000095; break;
	   			  case  7: k1= 0x00000090; break;
	   			  case  8: k1= 0x00000070; break;
	   			  case  9: k1= 0x000000EB; break;
	   			  case 10: k1= 0x00000045; break;
	   			  case 11: k1= 0x0000000C; break;
	   			  case 12: k1= 0x00000064; break;
	   			  case 13: k1= 0x00000099; break;
	   			  case 14: k1= 0x0000008D; break;
	   			  case 15: k1= 0x00000009; break;
	   			  case 16: k1= 0x00000092; break;
	   			  case 17: k1= 0x00000035; break;
	   			  case 18: k1= 0x0000008E; break;
	   			  case 19: k1= 0x00000036; break;
	   			  case 20: k1= 0x0000007C; break;
	   			  case 21: k1= 0x00000082; break;
	   			  case 22: k1= 0x000000A5; break;
	   			  case 23: k1= 0x00000067; break;
	   			  case 24: k1= 0x0000001C; break;
	   			  case 25: k1= 0x000000BA; break;
	   			  case 26: k1= 0x00000089; break;
	   			  case 27: k1= 0x00000014; break;
	   			  case 28: k1= 0x000000E1; break;
	   			  case 29: k1= 0x00000060; break;
	   			  case 30: k1= 0x000000D8; break;
	   			  case 31: k1= 0x000000D4; break;
	   			  case 32: k1= 0x00000001; break;
	   			  case 33: k1= 0x000000F4; break;
	   			  case 34: k1= 0x000000BC; break;
	   			  case 35: k1= 0x0000001D; break;
	   			  case 36: k1= 0x00000034; break;
	   			  case 37: k1= 0x0000007D; break;
	   			  case 38: k1= 0x000000C5; break;
	   			  case 39: k1= 0x0000005C; break;
	   			  case 40: k1= 0x00000025; break;
	   			  case 41: k1= 0x00000039; break;
	   			  case 42: k1= 0x0000002C; break;
	   			  case 43: k1= 0x000000C6; break;
	   			  case 44: k1= 0x000000D9; break;
	   			  case 45: k1= 0x0000005E; break;
	   			  case 46: k1= 0x000000B3; break;
	   			  case 47: k1= 0x00000075; break;
	   			  case 48: k1= 0x0000008B; break;
	   			  case 49: k1= 0x000000C4; break;
	   			  case 50: k1= 0x0000005B; break;
	   			  case 51: k1= 0x00000007; break;
	   			  case 52: k1= 0x000000AF; break;
	   			  case 53: k1= 0x0000003F; break;
	   			  case 54: k1= 0x0000009F; break;
	   			  case 55: k1= 0x000000D1; break;
	   			  case 56: k1= 0x00000049; break;
	   			  case 57: k1= 0x00000068; break;
	   			  case 58: k1= 0x000000E2; break;
	   			  case 59: k1= 0x000000DE; break;
	   			  case 60: k1= 0x0000006C; break;
	   			  case 61: k1= 0x00000083; break;
	   			  case 62: k1= 0x0000008C; break;
	   			  case 63: k1= 0x00000017; break;
	   			  case 64: k1= 0x000000A0; break;
	   			  case 65: k1= 0x00000024; break;
	   			  case 66: k1= 0x0000002A; break;
	   			  case 67: k1= 0x0000006B; break;
	   			  case 68: k1= 0x000000F0; break;
	   			  case 69: k1= 0x000000B6; break;
	   			  case 70: k1= 0x00000072; break;
	   			  case 71: k1= 0x00000031; break;
	   			  case 72: k1= 0x00000043; break;
	   			  case 73: k1= 0x000000B8; break;
	   			  case 74: k1= 0x00000006; break;
	   			  case 75: k1= 0x0000004B; break;
	   			  case 76: k1= 0x000000FC; break;
	   			  case 77: k1= 0x00000093; break;
	   			  case 78: k1= 0x00000094; break;
	   			  case 79: k1= 0x000000C1; break;
	   			  case 80: k1= 0x0000005F; break;
	   			  case 81: k1= 0x00000048; break;
	   			  case 82: k1= 0x0000003B; break;
	   			  case 83: k1= 0x00000047; break;
	   			  case 84: k1= 0x000000E0; break;
	   			  case 85: k1= 0x000000EF; break;
	   			  case 86: k1= 0x000000B4; break;
	   			  case 87: k1= 0x0000007A; break;
	   			  case 88: k1= 0x00000073; break;
	   			  case 89: k1= 0x00000040; break;
	   			  case 90: k1= 0x0000001B; break;
	   			  case 91: k1= 0x000000A2; break;
	   			  case 92: k1= 0x00000033; break;
	   			  case 93: k1= 0x00000008; break;
	   			  case 94: k1= 0x000000F2; break;
	   			  case 95: k1= 0x000000C7; break;
	   			  case 96: k1= 0x00000076; break;
	   			  case 97: k1= 0x00000026; break;
	   			  case 98: k1= 0x00000057; break;
	   			  case 99: k1= 0x000000FD; break;
	   			  case 100: k1= 0x00000046; break;
	   			  case 101: k1= 0x000000CE; break;
	   			  case 102: k1= 0x000000E5; break;
	   			  case 103: k1= 0x000000A1; break;
	   			  case 104: k1= 0x000000CA; break;
	   			  case 105: k1= 0x000000DA; break;
	   			  case 106: k1= 0x000000D0; break;
	   			  case 107: k1= 0x000000F3; break;
	   			  case 108: k1= 0x0000009C; break;
	   			  case 109: k1= 0x0000002D; break;
	   			  case 110: k1= 0x00000059; break;
	   			  case 111: k1= 0x000000E7; break;
	   			  case 112: k1= 0x00000096; break;
	   			  case 113: k1= 0x0000007E; break;
	   			  case 114: k1= 0x000000DD; break;
	   			  case 115: k1= 0x000000C2; break;
	   			  case 116: k1= 0x00000077; break;
	   			  case 117: k1= 0x0000000E; break;
	   			  case 118: k1= 0x000000FB; break;
	   			  case 119: k1= 0x00000054; break;
	   			  case 120: k1= 0x0000003D; break;
	   			  case 121: k1= 0x000000B7; break;
	   			  case 122: k1= 0x00000098; break;
	   			  case 123: k1= 0x000000FA; break;
	   			  case 124: k1= 0x0000002B; break;
	   			  case 125: k1= 0x000000BD; break;
	   			  case 126: k1= 0x000000FF; break;
	   			  case 127: k1= 0x00000016; break;
	   			  case 128: k1= 0x0000006D; break;
	   			  case 129: k1= 0x000000FE; break;
	   			  case 130: k1= 0x00000079; break;
	   			  case 131: k1= 0x000000DB; break;
	   			  case 132: k1= 0x0000004C; break;
	   			  case 133: k1= 0x000000A4; break;
	   			  case 134: k1= 0x0000000F; break;
	   			  case 135: k1= 0x0000005D; break;
	   			  case 136: k1= 0x000000F6; break;
	   			  case 137: k1= 0x00000066; break;
	   			  case 138: k1= 0x00000011; break;
	   			  case 139: k1= 0x000000C8; break;
	   			  case 140: k1= 0x0000003E; break;
	   			  case 141: k1= 0x000000E4; break;
	   			  case 142: k1= 0x00000044; break;
	   			  case 143: k1= 0x000000C3; break;
	   			  case 144: k1= 0x00000015; break;
	   			  case 145: k1= 0x00000004; break;
	   			  case 146: k1= 0x00000010; break;
	   			  case 147: k1= 0x0000008A; break;
	   			  case 148: k1= 0x000000F5; break;
	   			  case 149: k1= 0x000000C0; break;
	   			  case 150: k1= 0x000000AC; break;
	   			  case 151: k1= 0x00000012; break;
	   			  case 152: k1= 0x000000B2; break;
	   			  case 153: k1= 0x00000086; break;
	   			  case 154: k1= 0x0000003A; break;
	   			  case 155: k1= 0x00000003; break;
	   			  case 156: k1= 0x0000002F; break;
	   			  case 157: k1= 0x00000000; break;
	   			  case 158: k1= 0x000000BE; break;
	   			  case 159: k1= 0x000000F1; break;
	   			  case 160: k1= 0x00000080; break;
	   			  case 161: k1= 0x00000069; break;
	   			  case 162: k1= 0x000000ED; break;
	   			  case 163: k1= 0x0000004D; break;
	   			  case 164: k1= 0x000000EC; break;
	   			  case 165: k1= 0x00000027; break;
	   			  case 166: k1= 0x000000E6; break;
	   			  case 167: k1= 0x000000A9; break;
	   			  case 168: k1= 0x00000091; break;
	   			  case 169: k1= 0x0000006A; break;
	   			  case 170: k1= 0x000000B9; break;
	   			  case 171: k1= 0x000000EA; break;
	   			  case 172: k1= 0x000000BB; break;
	   			  case 173: k1= 0x00000042; break;
	   			  case 174: k1= 0x00000056; break;
	   			  case 175: k1= 0x00000084; break;
	   			  case 176: k1= 0x00000061; break;
	   			  case 177: k1= 0x000000D6; break;
	   			  case 178: k1= 0x000000F7; break;
	   			  case 179: k1= 0x0000000B; break;
	   			  case 180: k1= 0x00000058; break;
	   			  case 181: k1= 0x00000065; break;
	   			  case 182: k1= 0x000000D7; break;
	   			  case 183: k1= 0x00000051; break;
	   			  case 184: k1= 0x000000AA; break;
	   			  case 185: k1= 0x00000074; break;
	   			  case 186: k1= 0x0000009B; break;
	   			  case 187: k1= 0x0000009A; break;
	   			  case 188: k1= 0x00000019; break;
	   			  case 189: k1= 0x000000B1; break;
	   			  case 190: k1= 0x00000022; break;
	   			  case 191: k1= 0x0000002E; break;
	   			  case 192: k1= 0x00000023; break;
	   			  case 193: k1= 0x0000006E; break;
	   			  case 194: k1= 0x00000002; break;
	   			  case 195: k1= 0x00000081; break;
	   			  case 196: k1= 0x0000001A; break;
	   			  case 197: k1= 0x00000052; break;
	   			  case 198: k1= 0x00000013; break;
	   			  case 199: k1= 0x0000007B; break;
	   			  case 200: k1= 0x0000000A; break;
	   			  case 201: k1= 0x000000CC; break;
	   			  case 202: k1= 0x00000053; break;
	   			  case 203: k1= 0x000000CD; break;
	   			  case 204: k1= 0x000000A8; break;
	   			  case 205: k1= 0x00000087; break;
	   			  case 206: k1= 0x00000020; break;
	   			  case 207: k1= 0x00000050; break;
	   			  case 208: k1= 0x000000DF; break;
	   			  case 209: k1= 0x0000004F; break;
	   			  case 210: k1= 0x0000004E; break;
	   			  case 211: k1= 0x0000009E; break;
	   			  case 212: k1= 0x00000032; break;
	   			  case 213: k1= 0x00000041; break;
	   			  case 214: k1= 0x00000088; break;
	   			  case 215: k1= 0x0000001E; break;
	   			  case 216: k1= 0x000000B5; break;
	   			  case 217: k1= 0x00000028; break;
	   			  case 218: k1= 0x00000085; break;
	   			  case 219: k1= 0x000000A3; break;
	   			  case 220: k1= 0x0000000D; break;
	   			  case 221: k1= 0x000000AE; break;
	   			  case 222: k1= 0x00000071; break;
	   			  case 223: k1= 0x000000A7; break;
	   			  case 224: k1= 0x000000E9; break;
	   			  case 225: k1= 0x0000007F; break;
	   			  case 226: k1= 0x0000006F; break;
	   			  case 227: k1= 0x000000B0; break;
	   			  case 228: k1= 0x000000D5; break;
	   			  case 229: k1= 0x00000018; break;
	   			  case 230: k1= 0x00000062; break;
	   			  case 231: k1= 0x00000037; break;
	   			  case 232: k1= 0x000000AD; break;
	   			  case 233: k1= 0x000000DC; break;
	   			  case 234: k1= 0x000000C9; break;
	   			  case 235: k1= 0x00000038; break;
	   			  case 236: k1= 0x0000001F; break;
	   			  case 237: k1= 0x0000003C; break;
	   			  case 238: k1= 0x0000004A; break;
	   			  case 239: k1= 0x0000008F; break;
	   			  case 240: k1= 0x000000A6; break;
	   			  case 241: k1= 0x00000097; break;
	   			  case 242: k1= 0x000000AB; break;
	   			  case 243: k1= 0x000000F8; break;
	   			  case 244: k1= 0x000000EE; break;
	   			  case 245: k1= 0x000000D3; break;
	   			  case 246: k1= 0x000000CF; break;
	   			  case 247: k1= 0x000000D2; break;
	   			  case 248: k1= 0x00000021; break;
	   			  case 249: k1= 0x00000030; break;
	   			  case 250: k1= 0x000000E8; break;
	   			  case 251: k1= 0x0000009D; break;
	   			  case 252: k1= 0x0000005A; break;
	   			  case 253: k1= 0x00000078; break;
	   			  case 254: k1= 0x000000CB; break;
	   			  default: k1= 0x00000055;
	   		    }
	   			int indexk1 = k1;

	   			// Each seed is reduced by the substitution value modulo 256, which keeps key01 and
	   			// key02 in 0 to 255.
	   			int key01 = ((cipherlow - indexk1 >= 0)?cipherlow - indexk1:256 + (cipherlow - indexk1));
	   			int key02 = ((cipherhig - indexk1 >= 0)?cipherhig - indexk1:256 + (cipherhig - indexk1));

	   			for (int n = 0; n < charringChars.length; ++n) {

	   				// Even positions use key01 and odd positions use key02, so the string is
	   				// decoded as two interleaved streams.
	   				if (n % 2 == 0) {

	   					charringChars[n] = (char) (charringChars[n] ^ key01);

	   					int r = 0x1f << 3;

	   					// The key is rotated left by five bits within its byte and mixed with the
	   					// character just decoded. Each output character therefore depends on the
	   					// earlier ones in its stream, and decoding must run front to back.
	   					key01 = (((key01 << 5) | ((key01 & r)>>> 3)) ^ charringChars[n]) & 0xFF;

	   				}else{
	   					charringChars[n] = (char) (charringChars[n] ^ key02);

	   					int r = 0x1f << 3;

	   					key02 = (((key02 << 5) | ((key02 & r)>>> 3)) ^ charringChars[n]) & 0xFF;
	   				}
	   			}

	   			// The result is interned and cached, so repeated calls for one key return the same
	   			// instance.
	   			decodedStrings[index] = (new String(charringChars).intern());
	   		}

	   	 return  decodedStrings[index];

	   	}
}
