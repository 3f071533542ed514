/*
 * Holds the layout settings for a tab page: a header view and a container view, plus styling for a
 * tab control bar and a footer. The styling lives in two nested classes whose instances are
 * created with the model, so a caller can fill them in right away. All fields are plain values
 * read and written through getters and setters, with no checks or conversion.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;

import java.io.Serializable;

public class MetroTabPageModel extends UIModel {

	private static final long serialVersionUID = 4696945910807092008L;
	/**
	 * The header and container view models start as null and stay so until their setters are
	 * called.
	 */
	private ViewModel header;
	private ViewModel containerModel;
	/**
	 * Both nested models are created eagerly, so getControls and getFooter return non-null objects
	 * unless a setter has been given null.
	 */
	private MetroTabPageControlsModel controls = new MetroTabPageControlsModel();
	private MetroTabPageFooterModel footer = new MetroTabPageFooterModel();
	
	
	
	/**
	 * @return the containerModel
	 */
	public ViewModel getContainerModel() {
		return containerModel;
	}

	/**
	 * @param containerModel the containerModel to set
	 */
	public void setContainerModel(ViewModel containerModel) {
		this.containerModel = containerModel;
	}
	
	/**
	 * @return the header
	 */
	public ViewModel getHeader() {
		return header;
	}

	/**
	 * @param header the header to set
	 */
	public void setHeader(ViewModel header) {
		this.header = header;
	}
	
	public MetroTabPageControlsModel getControls() {
		return controls;
	}

	public void setControls(MetroTabPageControlsModel controls) {
		this.controls = controls;
	}

	/**
	 * As a non-static inner class, each instance keeps a reference to the MetroTabPageModel that
	 * created it, so serializing one also serializes that outer model.
	 */
	public class MetroTabPageControlsModel implements Serializable {

		private int height;
		private int marginLeft;
		//active setting
		private String activeFontColor;
		private float activeFontSize;
		
		//inactive setting
		private String inactiveFontColor;
		private float inactiveFontSize;

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getMarginLeft() {
			return marginLeft;
		}

		public void setMarginLeft(int marginLeft) {
			this.marginLeft = marginLeft;
		}

		public String getActiveFontColor() {
			return activeFontColor;
		}

		public void setActiveFontColor(String activeFontColor) {
			this.activeFontColor = activeFontColor;
		}

		public float getActiveFontSize() {
			return activeFontSize;
		}

		public void setActiveFontSize(float activeFontSize) {
			this.activeFontSize = activeFontSize;
		}

		public String getInactiveFontColor() {
			return inactiveFontColor;
		}

		public void setInactiveFontColor(String inactiveFontColor) {
			this.inactiveFontColor = inactiveFontColor;
		}

		public float getInactiveFontSize() {
			return inactiveFontSize;
		}

		public void setInactiveFontSize(float inactiveFontSize) {
			this.inactiveFontSize = inactiveFontSize;
		}	
	}
	
	public MetroTabPageFooterModel getFooter() {
		return footer;
	}

	public void setFooter(MetroTabPageFooterModel footer) {
		this.footer = footer;
	}

	/**
	 * Also a non-static inner class; the scale and color are kept as raw strings, and nothing here
	 * checks or converts them.
	 */
	public class MetroTabPageFooterModel implements Serializable {
		
		private String backgroundScale;
		private String backgroundColor;
		
		public String getBackgroundColor() {
			return backgroundColor;
		}

		public void setBackgroundColor(String backgroundColor) {
			this.backgroundColor = backgroundColor;
		}

		public String getBackgroundScale() {
			return backgroundScale;
		}

		public void setBackgroundScale(String backgroundScale) {
			this.backgroundScale = backgroundScale;
		}
	}
	
}
