/*
 * Holds one hub's identity, email, response, status and message, along with its activities and the
 * ids of the running ones. The activity helpers match either by id or through
 * HarmonyActivity.equals, which also compares ids, and they do nothing while the activity list is
 * null. compareTo puts hubs that have a response ahead of those without one and orders the rest by
 * name, ignoring case.
 */
package com.jalnovia.harmony.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class Hub implements Comparable<Hub> {
	
	public static final String OFFLINE = "offline";
	
	private String name;
	private String id;
	private String email;
	private Response response;
	/**
	 * Null until setHarmonyActivities is called, and the add, remove and lookup helpers skip their
	 * work while it is null.
	 */
	private ArrayList<HarmonyActivity> harmonyActivities;
	/**
	 * Starts empty rather than null. The list setter can replace it with null, and the JSON setter
	 * then creates a new list.
	 */
	private ArrayList<String> runningActivities = new ArrayList<>();
	private String currentAvActivity;
    private String status;
	private String message;

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public ArrayList<HarmonyActivity> getHarmonyActivities() { return harmonyActivities; }

	public void setHarmonyActivities(ArrayList<HarmonyActivity> harmonyActivities) {
		this.harmonyActivities = harmonyActivities;
	}

	public ArrayList<String> getRunningActivities() { return runningActivities; }

	public void setRunningActivities(ArrayList<String> runningActivities) {
		this.runningActivities = runningActivities;
	}

	/**
	 * Clears and refills the existing list in place, so a list passed in through the other setter
	 * is emptied too. A null or empty array leaves the list empty, and elements are read with
	 * optString.
	 */
	public void setRunningActivities(JSONArray activities) {
		if (this.runningActivities == null) {
			this.runningActivities = new ArrayList<>(activities != null ? activities.length() : 0);
		} else {
			this.runningActivities.clear();
		}
		if (activities == null || activities.length() <= 0) {
			return;
		}
		for (int i = 0; i < activities.length(); i++) {
			this.runningActivities.add(activities.optString(i));
		}
	}

	public String getCurrentAvActivity() {
		return currentAvActivity;
	}

    public Hub setCurrentAvActivity(String currentAvActivity) {
        this.currentAvActivity = currentAvActivity;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addHarmonyActivity(HarmonyActivity harmonyActivity) {
        if(this.harmonyActivities != null) {
            this.harmonyActivities.add(harmonyActivity);
        }
    }
	
    /**
     * The break right after removal stops the loop before it iterates again over the list it has
     * just changed; only the first match is removed.
     */
    public boolean removeHarmonyActivity(String harmonyActivityId) {
		boolean removed = false;

        if(this.harmonyActivities != null) {
            for (HarmonyActivity harmonyActivity : harmonyActivities) {
                if (harmonyActivity.getId().equals(harmonyActivityId)) {
                    this.harmonyActivities.remove(harmonyActivity);
                    removed = true;
                    break;
                }
            }
        }
		
		return removed;
	}
	
	/**
	 * Matches through HarmonyActivity.equals, so the first activity with the same id is removed,
	 * even if its other fields differ.
	 */
	public boolean removeHarmonyActivity(HarmonyActivity harmonyActivityToRemove) {
		boolean removed = false;
        
		if(this.harmonyActivities != null && this.harmonyActivities.contains(harmonyActivityToRemove)) {
            this.harmonyActivities.remove(harmonyActivityToRemove);
            removed = true;
        }
		
		return removed;
	}
    
    public boolean isActivityAvailable(String harmonyActivityId) {
        boolean isAvailable = false;
        
        if(this.harmonyActivities != null) {
            for(HarmonyActivity harmonyActivity : harmonyActivities) {
                if(harmonyActivity.getId().equals(harmonyActivityId)) {
                    isAvailable = true;
                    break;
                }
            }
        }
        
        return isAvailable;
    }
    
    public boolean isActivityAvailable(HarmonyActivity harmonyActivity) {
        boolean isAvailable = false;
        
        if(this.harmonyActivities != null && this.harmonyActivities.contains(harmonyActivity)) {
            isAvailable = true;
        }
        
        return isAvailable;
    }

    /**
     * Treats a null hub, or one whose id or name is null or empty, as empty.
     */
    public static boolean isEmptyHub(Hub hub) {
		return hub == null || TextUtils.isEmpty(hub.getId()) || TextUtils.isEmpty(hub.getName());
	}

    /**
     * A null argument gives 1, placing this hub after it. When both hubs have a response or
     * neither does, a null name counts as the empty string; for example, Alpha and beta compare as
     * alpha against beta, which is negative.
     */
    @Override
	public int compareTo(Hub another) {
		int resultCompareTo = 1;
		if (another != null) {
			if (this.getResponse() == null && another.getResponse() == null) {
				resultCompareTo = (this.name == null ? "" : this.name).toLowerCase().compareTo((another.getName() == null ? "" : another.getName()).toLowerCase());
			} else {
				if (this.getResponse() != null && another.getResponse() != null) {
					resultCompareTo = (this.name == null ? "" : this.name).toLowerCase().compareTo((another.getName() == null ? "" : another.getName()).toLowerCase());
				} else {
					// hubs that have a response sort before those without one
					if (this.getResponse() != null && another.getResponse() == null)
						resultCompareTo = -1;
					else
						resultCompareTo = 1;
				}
			}
		}
		
		return resultCompareTo;
	}
}
