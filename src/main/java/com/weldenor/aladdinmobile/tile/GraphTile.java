/*
 * Shows one measured quantity of a device (humidity, illumination, power, consumption or
 * temperature) as a dashboard tile with a history chart over a day, week, month or year. Each
 * range is either aligned to calendar boundaries or a rolling window ending now. Picking a range
 * in onClick sets startChartDate and stopChartDate, sends a history request through the
 * application tagged with a random requestID, and shows a loading state. onEvent keeps the
 * subscribed message whose text contains that id, and addGraph parses it with parseResponse into
 * the parallel valuesX and valuesY arrays, rebuilds the chart view and refreshes the labels
 * through updateStatus. Touches on the chart re-run addGraph on the stored response, either
 * selecting the point under the finger while dragging or toggling the range menu on a tap.
 */
package com.weldenor.aladdinmobile.tile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.ClimateMonitor;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.PowerMonitor;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.charts.ChartTypes;
import com.weldenor.aladdinmobile.charts.ChartView;
import com.weldenor.aladdinmobile.charts.IChart;
import com.weldenor.aladdinmobile.view.TileBackground;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance draws one data type of one device; dataType chooses the unit, colours, icon,
 * current-value formatter and the series named in history requests.
 */
public class GraphTile extends BasicDeviceTile implements EventListener
{
	/**
	 * One day in seconds; history begin times are sent as Unix seconds, so rolling ranges subtract
	 * this from the current time divided by 1000.
	 */
	private static final long DAY = 86400L;
	/**
	 * One week in seconds (7 × 86400), used the same way for the rolling week.
	 */
	private static final long WEEK = 604800L;
	
	protected TileBackground	cornerBackground;
	
	/**
	 * Accepted dataType values, matched with equals in every branch below, so any other value
	 * leaves labels, colours and unit unchanged.
	 */
	public static final String consumption = "consumption";
	public static final String temperature = "temperature";
	public static final String power = "power";
	public static final String humidity = "humidity";
	public static final String illumination = "illumination";
	
	/**
	 * Aggregation names sent as the last argument of each history request: hourly buckets for a
	 * day, daily for a week, weekly for month and year.
	 */
	private static final String dayAggregate = "hour";
	private static final String monthAggregate = "week";
	private static final String weekAggregate = "day";
	private static final String yearAggregate = "week";
	
	private ImageView icon;
	private RelativeLayout graphLayout;
	private RelativeLayout tooLowDataLayout;
	
	private TextView selectedHour;
	private TextView titleLabel;
	private TextView averageLabel;
	private TextView currentValue;
	
	private ImageView daySelected;
	private ImageView weekSelected;
	private ImageView monthSelected;
	private ImageView yearSelected;
	private ImageView floatSelected;
	private View dayView;
	private View weekView;
	private View monthView;
	private View yearView;
	private View floatView;
	
	/**
	 * Current chart view; null until the first successful draw, and replaced on every addGraph
	 * that has data.
	 */
	private GraphicalView graph=null;
	private LinearLayout menuWrapper;
	/**
	 * Mean of the values kept by parseResponse, already scaled to kilo units when kiloUnit is set;
	 * shown by updateStatus.
	 */
	private double averageValue;
	private View progress;
	/**
	 * Unit suffix for the title, the average and the chart; starts as a single space and is set by
	 * setViewTypeElements from dataType and kiloUnit.
	 */
	private String deviceUnit = " ";
	
	private GraphType currentGraphType;
	private DecimalFormat df;
	/**
	 * Token of the latest history request, "r" followed by a number below random; responses are
	 * matched against it by substring.
	 */
	private String requestID= "0";
	
	private Random rand;
	/**
	 * Exclusive upper bound for the number in requestID.
	 */
	private int random = 40000;
	/**
	 * When true, ranges are rolling windows ending now; when false they start at the beginning of
	 * the day, week, month or year.
	 */
	private boolean isFloat;
	
	/**
	 * Last accepted response text, kept so touch handling can re-parse and redraw without another
	 * request.
	 */
	private String currentJsonString;
	/**
	 * Horizontal distance in pixels a touch must move from its down position before the gesture
	 * counts as a drag rather than a tap.
	 */
	private final int movePixels = 10;
	//default interval is 1 day.
	private Date startChartDate= new Date(System.currentTimeMillis() - 86400*1000);
	/**
	 * startChartDate and stopChartDate bound the requested range in milliseconds; parseResponse
	 * drops points outside them and the chart receives them as its axis limits.
	 */
	private Date stopChartDate= new Date();
	/**
	 * Set during ACTION_MOVE once the threshold is passed and cleared on the next up, cancel or
	 * down.
	 */
	private boolean wasMoved = false;
	private float actionDownEventX = -1;
	/**
	 * Single-element array created on the first draw with data and refilled afterwards through
	 * setValues.
	 */
	private IChart [] mCharts;
	/**
	 * Parallel arrays filled by parseResponse and set back to null by addGraph after drawing, so
	 * each draw needs a fresh parse.
	 */
	private Double valuesY[]=null;
	private Date valuesX[]=null;
	/**
	 * True when any kept value of an illumination, power or consumption response reaches 1000;
	 * parseResponse then divides every value and the average by 1000.
	 */
	private boolean kiloUnit=false;
	private String dataType;
	
	public AladdinApplication app;

	public GraphTile(Device device, AladdinApplication app,Context context, ViewGroup parent,String dataType)
    {
    	super(device, app, context, parent,false);
    	type = TileType.CLIMATE;
    	this.dataType = dataType;
		this.id += TilesFactory.idSeparator + dataType; // each graph of a device its own id and theme
		setTheme();
		// Assigned before initRootView, which only sends the initial day request when app is
		// non-null.
		this.app=app;
		initRootView(context, parent);
    }

	@SuppressLint("NewApi")
    @Override
	protected void initRootView(Context context, ViewGroup parent)
	{
	    super.initRootView(context, parent);
	    // Starts in fixed-day mode with a zero average; isFloat false means calendar-aligned
	    // ranges.
	    currentGraphType=GraphType.DAY_GRAPH;
	    rand = new Random();
	    averageValue = 0;
	    isFloat=false;
	    
	    icon = (ImageView) rootView.findViewById(R.id.device_icon);
	    
	    selectedHour = (TextView)rootView.findViewById(R.id.current_date);
	    tileBackground = new TileBackground(context, theme, device);
	    graphLayout=(RelativeLayout)rootView.findViewById(R.id.graph_layout);
	    // Tapping the graph area shows or hides the range menu.
	    graphLayout.setOnClickListener(new View.OnClickListener()
			{					
				public void onClick(View v)
				{
		    		if(menuWrapper.getVisibility() == View.VISIBLE)
		    		{
		    			menuWrapper.setVisibility(View.GONE);
		    		}
		    		else
		    		{
		    			menuWrapper.setVisibility(View.VISIBLE);
		    		}
				}
			});
	    
	    tooLowDataLayout = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutTooLittleDataText);
	    tooLowDataLayout.setVisibility(View.GONE);
	    
	    menuWrapper = (LinearLayout)rootView.findViewById(R.id.menu_wrapper);
	    
	    titleLabel = (TextView)rootView.findViewById(R.id.label);
	    averageLabel = (TextView)rootView.findViewById(R.id.label_value);
	    currentValue = (TextView)rootView.findViewById(R.id.currnet_value);
	    daySelected = (ImageView)rootView.findViewById(R.id.selected_day);
	    weekSelected= (ImageView)rootView.findViewById(R.id.selected_week);
	    monthSelected = (ImageView)rootView.findViewById(R.id.selected_month);
	    yearSelected = (ImageView)rootView.findViewById(R.id.selected_year);
	    floatSelected = (ImageView)rootView.findViewById(R.id.selected_float);
	    dayView = (View)rootView.findViewById(R.id.graph_menu_day);
	    // The range entries and the float toggle all route to onClick, which dispatches on the
	    // view id.
	    dayView.setOnClickListener(this);
	    weekView = (View)rootView.findViewById(R.id.graph_menu_week);
	    weekView.setOnClickListener(this);
	    monthView = (View)rootView.findViewById(R.id.graph_menu_month);
	    monthView.setOnClickListener(this);
	    yearView = (View)rootView.findViewById(R.id.graph_menu_year);
	    yearView.setOnClickListener(this);
	    floatView = (View)rootView.findViewById(R.id.graph_menu_float);
	    floatView.setOnClickListener(this);
	    progress = rootView.findViewById(R.id.progress_bar);
	    rootView.setBackground(tileBackground);
	    rootView.setOnClickListener(this);
	    // Shared formatter for temperature and percentages: at most one fraction digit and none
	    // forced, so 21.0 prints as "21" and 21.46 as "21.5".
	    df = new DecimalFormat();
		df.setMaximumFractionDigits(1);
		df.setMinimumFractionDigits(0);
	    cornerBackground = new TileBackground(context, android.R.color.transparent, R.color.grey_background);
		((ImageView) rootView.findViewById(R.id.tile_corner)).setImageDrawable(cornerBackground);
	    // Runs before setViewTypeElements, so the title first carries the initial one-space unit;
	    // addGraph calls updateStatus again after each parse.
	    updateStatus();
	    
	    setSize(BIG);
	    if(app!=null)
	    {
	    // Issues the initial fixed-day request and shows the loading state; the lines after it
	    // hide the menu again and set the day and float markers.
	    onClick(dayView);
	    }
	    menuWrapper.setVisibility(View.GONE);
	    selectElement(GraphType.DAY_GRAPH);
	    selectElement(GraphType.FLOAT_GRAPH);
	    // Sets background, unit and icon for dataType, then shows the title, average and icon
	    // rather than a selected date.
	    setViewTypeElements();
	    setSelectedGraphState(false, null);
	}

    /**
     * Refreshes both backgrounds, the title with its unit, the current reading and the average
     * line for the tile's data type. The device must be a ClimateMonitor for humidity,
     * illumination and temperature and a PowerMonitor for power and consumption, because the
     * formatters cast it to those types.
     */
    public void updateStatus()
    {
    	tileBackground.setDevice(device, context);
    	cornerBackground.setDevice(device, context);
	    if(humidity.equals(dataType))
	    {
	    	titleLabel.setText(parent.getResources().getString(R.string.HumidityUnitTitle)+ " " + deviceUnit);
	    	currentValue.setText(formatHumidity());
	    }
	    else if(illumination.equals(dataType))
	    {
	    	titleLabel.setText(parent.getResources().getString(R.string.IlluminationUnitTitle)+ " " + deviceUnit);
            currentValue.setText(formatLightIntensity());
	    }
	    else if(power.equals(dataType))
	    {
	    	titleLabel.setText(parent.getResources().getString(R.string.PowerUnitTitle)+ " " + deviceUnit);
            currentValue.setText(formatPower());
	    }
	    else if(consumption.equals(dataType))
	    {
	    	titleLabel.setText(parent.getResources().getString(R.string.ConsumptionUnitTitle)+ " " + deviceUnit);
            currentValue.setText(formatConsumption());
	    }
	    else if(temperature.equals(dataType))
	    {
	    	titleLabel.setText(parent.getResources().getString(R.string.TemperatureUnitTitle)+ " " + deviceUnit);
            currentValue.setText(formatTemperature());
	    }
	    // %.1f follows the default locale; for example an averageValue of 21.46 with unit ℃ gives
	    // the Average text, then "21.5", then " ℃".
	    String av = String.format("%s %.1f", parent.getResources().getString(R.string.Average), averageValue);
		av+= " "+deviceUnit;
	    averageLabel.setText(av);
    }
    
    /**
     * Colours the tile, picks the unit and tints or hides the icon for each data type. The kilo
     * units depend on kiloUnit, so this runs again after every parse in addGraph.
     */
    public void setViewTypeElements()
    {
    	if(illumination.equals(dataType))
	    {
	    	this.setBackgroundColor(parent.getResources().getColor(R.color.illumination_tile_background));
	    	if(kiloUnit)
	    	{
	    		deviceUnit = parent.getResources().getString(R.string.UnitKiloLux);
	    	}
	    	else
	    	{
		    	deviceUnit = parent.getResources().getString(R.string.UnitLux);
	    	}
	    	Drawable myIcon = parent.getResources().getDrawable( R.drawable.ticont_illumination);
	    	// The filter multiplies each colour channel by zero and adds full white, turning the
	    	// icon solid white while its alpha is kept.
	    	ColorFilter filter = new LightingColorFilter(0xFF000000, 0xFFFFFFFF);
	    	myIcon.setColorFilter(filter);
	        icon.setImageDrawable(myIcon);
	    }
	    else if(humidity.equals(dataType))
	    {
	    	this.setBackgroundColor(parent.getResources().getColor(R.color.humidity_tile_background));
	    	deviceUnit = "%";
	    	Drawable myIcon = parent.getResources().getDrawable( R.drawable.ticont_humidity);
	    	ColorFilter filter = new LightingColorFilter(0xFF000000, 0xFFFFFFFF);
	    	myIcon.setColorFilter(filter);
	        icon.setImageDrawable(myIcon);
	    }
	    else if(power.equals(dataType))
	    {
	    	this.setBackgroundColor(parent.getResources().getColor(R.color.power_tile_background));
	    	if(kiloUnit)
	    	{
	    		deviceUnit = parent.getResources().getString(R.string.UnitKilowatt);
	    	}
	    	else
	    	{
		    	deviceUnit = parent.getResources().getString(R.string.WattShort);
	    	}
	    	// Power and consumption have no icon, so the title gets a small left margin instead.
	    	ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) titleLabel.getLayoutParams();
	    	mlp.setMargins(5, 0, 0, 0);
	        icon.setVisibility(View.GONE);
	    }
	    else if(consumption.equals(dataType))
	    {
	    	this.setBackgroundColor(parent.getResources().getColor(R.color.consumption_tile_background));
	    	if(kiloUnit)
	    	{
	    		deviceUnit = parent.getResources().getString(R.string.UnitKilowatt);
	    	}
	    	else
	    	{
		    	deviceUnit = parent.getResources().getString(R.string.WattShort);
	    	}
	    	ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) titleLabel.getLayoutParams();
	    	mlp.setMargins(5, 0, 0, 0);
	        icon.setVisibility(View.GONE);
	    }
	    else if(temperature.equals(dataType))
	    {
	    	this.setBackgroundColor(parent.getResources().getColor(R.color.temperature_tile_background));
	    	deviceUnit = "℃";
	    	Drawable myIcon = parent.getResources().getDrawable( R.drawable.ticon_temp);
	    	ColorFilter filter = new LightingColorFilter(0xFF000000, 0xFFFFFFFF);
	    	myIcon.setColorFilter(filter);
	        icon.setImageDrawable(myIcon);
	    }
    }
    
    /**
     * With a selected chart point the date text replaces the title, average and icon; otherwise
     * those return and the date is hidden.
     */
    public void setSelectedGraphState(boolean selected, String selectedDate)
    {
    	if(selected)
    	{
        	selectedHour.setVisibility(View.VISIBLE);
        	selectedHour.setText(selectedDate);
        	titleLabel.setVisibility(View.GONE);
        	averageLabel.setVisibility(View.GONE);
        	icon.setVisibility(View.GONE);
    	}
    	else
    	{
        	selectedHour.setVisibility(View.GONE);
        	titleLabel.setVisibility(View.VISIBLE);
        	averageLabel.setVisibility(View.VISIBLE);
        	icon.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * While a request is pending the old chart is dimmed to 40% opacity and the progress view is
     * drawn over it; hiding restores full opacity. Showing it hides the too-little-data text, and
     * showTooLittleDataText(true) hides the progress in turn, so the two are never shown together
     * and neither call loops back.
     */
    private void showLoadingView(boolean loadingView)
	{
		if(loadingView)
		{
			if(graph!=null)
				graph.setAlpha((float) 0.4);
			progress.setVisibility(View.VISIBLE);
			progress.bringToFront();
			showTooLittleDataText(false);
		}
		else
		{
			if(graph!=null)
				graph.setAlpha((float) 1);
			progress.setVisibility(View.GONE);
		}
	}
    
    private void showTooLittleDataText(boolean show)
    {
    	if(show)
    	{
    		// Ends any loading state first so the message is not shown under the progress view.
    		showLoadingView(false);
    		tooLowDataLayout.setVisibility(View.VISIBLE);
    		tooLowDataLayout.bringToFront();
    	}
    	else
    	{
    		tooLowDataLayout.setVisibility(View.GONE);
    	}
    }
    
    /**
     * A range type shows exactly one of the four range markers; FLOAT_GRAPH only sets its own
     * marker from isFloat and leaves the range markers as they are.
     */
    private void selectElement(GraphType selected)
    {
    	switch(selected)
    	{
    	case DAY_GRAPH:
    		daySelected.setVisibility(View.VISIBLE);
    		weekSelected.setVisibility(View.INVISIBLE);
    		monthSelected.setVisibility(View.INVISIBLE);
    		yearSelected.setVisibility(View.INVISIBLE);
    		break;
    	case WEEK_GRAPH:
    		daySelected.setVisibility(View.INVISIBLE);
    		weekSelected.setVisibility(View.VISIBLE);
    		monthSelected.setVisibility(View.INVISIBLE);
    		yearSelected.setVisibility(View.INVISIBLE);
    		break;
    	case MONTH_GRAPH:
    		daySelected.setVisibility(View.INVISIBLE);
    		weekSelected.setVisibility(View.INVISIBLE);
    		monthSelected.setVisibility(View.VISIBLE);
    		yearSelected.setVisibility(View.INVISIBLE);
    		break;
    	case YEAR_GRAPH:
    		daySelected.setVisibility(View.INVISIBLE);
    		weekSelected.setVisibility(View.INVISIBLE);
    		monthSelected.setVisibility(View.INVISIBLE);
    		yearSelected.setVisibility(View.VISIBLE);
    		break;
    	case FLOAT_GRAPH:
    		floatSelected.setVisibility(isFloat?View.VISIBLE:View.INVISIBLE);
    		break;
    	}
    }
    
    /**
     * Fills the copied tile's status views: when online, the current reading text and icon are
     * shown; when offline, only the offline label.
     */
    private void updateStatusLabels(final TextView offlineLabel, final TextView humidityLabel, final ImageView humidityIconView)
	{
		if(device.isOnline())
		{
			offlineLabel.setVisibility(View.GONE);
			humidityLabel.setText(currentValue.getText()); // this graph's value, of any data type
			humidityLabel.setVisibility(View.VISIBLE);
			humidityIconView.setVisibility(View.VISIBLE);
		}
		else
		{
			offlineLabel.setVisibility(View.VISIBLE);
			humidityLabel.setVisibility(View.GONE);
			humidityIconView.setVisibility(View.GONE);
		}
	}
    
    private CharSequence formatHumidity()
    {
    	// The humidity is formatted by df and substituted into the Percent string resource, which
    	// serves as the format.
    	return formatStatusText(((ClimateMonitor) device).getHumidity());
    }
    
    /**
     * Readings of 1000 or more are divided by 1000 and get the kilo lux unit; the pattern
     * "#,##0.0" keeps one decimal, so 1530 gives "1.5" plus the kilo lux text and 950 gives
     * "950.0" plus the lux text.
     */
    private CharSequence formatLightIntensity()
	{
		ClimateMonitor cm = (ClimateMonitor) device;
		double light = cm.getLightIntensity();
		String s;
		if(light >= 1000)
		{
			s =context.getResources().getString(R.string.UnitKiloLux);
		}
		else
		{
			s =context.getResources().getString(R.string.UnitLux);
		}
		
		if(light>=1000)
		{
			light/=1000;
		}
		
		DecimalFormat oneDigit = new DecimalFormat("#,##0.0");
		return oneDigit.format(light)+s;
	}

    /**
     * Same scaling as light intensity, applied to the power monitor's consumption reading: 2400
     * gives "2.4" plus the kilowatt text and 600 gives "600.0" plus the watt text.
     */
    private CharSequence formatPower()
	{
		PowerMonitor pm = (PowerMonitor) device;
		double power = pm.getPowerConsumption();
		String s;
		if(power >= 1000)
		{
			s =context.getResources().getString(R.string.UnitKilowatt);
		}
		else
		{
			s =context.getResources().getString(R.string.UnitWatt);
		}
		
		if(power>=1000)
		{
			power/=1000;
		}
		
		DecimalFormat oneDigit = new DecimalFormat("#,##0.0");
		return oneDigit.format(power)+s;
	}

    /**
     * Consumption shows the same reading and format as power.
     */
    private CharSequence formatConsumption()
	{
		return formatPower();
	}
    
    private CharSequence formatTemperature()
	{
		double temperature = ((ClimateMonitor) device).getTemperature();
		// df drops trailing zeros, so 20.0 prints "20" followed by the Celsius unit.
		String temp = df.format(temperature) + context.getString(R.string.UnitCelsius);
		return temp;
	}

	private CharSequence formatStatusText(double value)
	{
		return String.format(context.getString(R.string.Percent), df.format(value));
	}

	@Override
	public String getLabel()
	{
		return device.getName();
	}

	@Override
	public View getRootViewCopy(RelativeLayout parent)
	{
		super.getRootViewCopy(parent);
		
		rootViewCopy.setBackground(tileBackground);
		ImageView hIcon = (ImageView)rootViewCopy.findViewById(R.id.parameter_icon);
		updateStatusLabels((TextView) rootViewCopy.findViewById(R.id.tile_offline),
						   (TextView) rootViewCopy.findViewById(R.id.humidity), hIcon);
		setForegroundColor(theme.getForegroundColor());
		
		return rootViewCopy;
	}

	@Override
	public int getRootViewLayoutId()
	{
		return R.layout.graph_tile;
	}
	
	/**
	 * Each range case hides the menu, draws a new requestID, sets the chart window, sends the
	 * history request with beginTime in Unix seconds, then shows loading and moves the marker. The
	 * float case flips the mode and replays the current range.
	 */
	public void onClick(View v)
	{
		long currentMiliseconds = System.currentTimeMillis();
		switch(v.getId())
		{
		case R.id.graph_menu_day:
			menuWrapper.setVisibility(View.GONE);
			currentGraphType=GraphType.DAY_GRAPH;
			String beginTime;
			// Drawing a new id for each request means onEvent ignores a response to an earlier
			// range unless its text also contains the new id.
			requestID = String.format("r%d", rand.nextInt(random));
			if(isFloat)
			{
				// Rolling day: the begin time is now in seconds minus 86400, and the chart window
				// is the 24 hours ending now.
				beginTime = String.format("%d",((currentMiliseconds/1000)-DAY));
				startChartDate = new Date(currentMiliseconds-86400*1000);
				stopChartDate = new Date(currentMiliseconds);
				this.app.redisGetDeviceHistory(device.getID(), dataType, requestID, beginTime,dayAggregate);
			}
			else
			{
				// Fixed day: from local midnight today to midnight plus 24 hours; at 14:30 the
				// window runs from 00:00 today to 00:00 tomorrow.
				long startOfDay = startOfDay(currentMiliseconds);
				startChartDate = new Date(startOfDay);
				stopChartDate = new Date(startChartDate.getTime()+86400*1000);
				beginTime = String.format("%d",(startChartDate.getTime()/1000));
				this.app.redisGetDeviceHistory(device.getID(), dataType, requestID, beginTime,dayAggregate);
			}

			showLoadingView(true);
			selectElement(GraphType.DAY_GRAPH);
			break;
		case R.id.graph_menu_week:
			menuWrapper.setVisibility(View.GONE);
			currentGraphType=GraphType.WEEK_GRAPH;
			requestID = String.format("r%d", rand.nextInt(random));
			if(isFloat)
			{
				// 86400*1000*7 is 604,800,000, which is still within int range.
				startChartDate = new Date(currentMiliseconds-86400*1000*7);
				stopChartDate = new Date(currentMiliseconds);
				beginTime = String.format("%d",((currentMiliseconds/1000)-WEEK));
				this.app.redisGetDeviceHistory(device.getID(), dataType, requestID, beginTime,weekAggregate);
			}
			else
			{
				Calendar cal = Calendar.getInstance();
				// Fixed mode moves now back to the latest Sunday on or before today, at 00:00:00,
				// then spans 7 days from there, whatever the locale's first day of the week.
				Date date=new Date(System.currentTimeMillis());
				cal.setTime(date);
				// Calendar.SUNDAY is 1 and DAY_OF_WEEK runs from 1 to 7, so on a Wednesday (4)
				// this adds −3 days and on a Sunday it adds 0.
				cal.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
				cal.set(Calendar.HOUR_OF_DAY,  0);
				cal.set(Calendar.MINUTE,  0);
				cal.set(Calendar.SECOND,  0);
				cal.set(Calendar.MILLISECOND,  0);
				startChartDate = cal.getTime();
				// 7*24*3600*1000 evaluates in int as 604,800,000 without overflow.
				stopChartDate = new Date(startChartDate.getTime()+7*24*3600*1000);
				beginTime = String.format("%d",(startChartDate.getTime()/1000));
				this.app.redisGetDeviceHistory(device.getID(), dataType, requestID, beginTime,weekAggregate);
			}	
			showLoadingView(true);
			selectElement(GraphType.WEEK_GRAPH);
			break;
		case R.id.graph_menu_month:
			menuWrapper.setVisibility(View.GONE);
			currentGraphType=GraphType.MONTH_GRAPH;
			requestID = String.format("r%d", rand.nextInt(random));
			if(isFloat)
			{
				// The L suffix keeps the product in long: 30 days is 2,592,000,000 ms, above the
				// int maximum of 2,147,483,647.
				startChartDate = new Date(currentMiliseconds-86400L*1000*30);
				stopChartDate = new Date(currentMiliseconds);
				beginTime = String.format("%d",(startChartDate.getTime()/1000));
				this.app.redisGetDeviceHistory(device.getID(), dataType, requestID, beginTime,monthAggregate);
			}
			else
			{
				// The stop date is set to the last day of the month first, at the current time of
				// day, then the start to day 1 at midnight.
				Calendar cal = Calendar.getInstance();
				Date date=new Date(System.currentTimeMillis());
				cal.setTime(date);
				// In a 30-day month at 09:15 on the 12th, stop becomes the 30th at 09:15 and start
				// becomes the 1st at 00:00.
				int maximumDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				cal.set(Calendar.DAY_OF_MONTH, maximumDay);
				stopChartDate = cal.getTime();
				int minimumDay = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
				cal.set(Calendar.DAY_OF_MONTH, minimumDay);
				startChartDate = new Date(startOfDay(cal.getTimeInMillis()));
				beginTime = String.format("%d", (startChartDate.getTime()/1000));
				this.app.redisGetDeviceHistory(device.getID(), dataType, requestID, beginTime,monthAggregate);
			}
			showLoadingView(true);
			selectElement(GraphType.MONTH_GRAPH);
			break;
		case R.id.graph_menu_year:
			menuWrapper.setVisibility(View.GONE);
			currentGraphType=GraphType.YEAR_GRAPH;
			requestID = String.format("r%d", rand.nextInt(random));
			if(isFloat)
			{
				// 365 days in milliseconds, computed in long for the same reason as the month.
				startChartDate = new Date(currentMiliseconds-86400L*1000*365);
				stopChartDate = new Date(currentMiliseconds);
				beginTime = String.format("%d",(startChartDate.getTime()/1000));
				this.app.redisGetDeviceHistory(device.getID(), dataType, requestID, beginTime,yearAggregate);
			}
			else
			{
				Calendar cal = Calendar.getInstance();
				Date date=new Date(System.currentTimeMillis());
				cal.setTime(date);
				// The fixed year starts on 1 January at local midnight.
				cal.set(Calendar.DAY_OF_YEAR, 1);
				cal.set(Calendar.HOUR_OF_DAY,  0);
				cal.set(Calendar.MINUTE,  0);
				cal.set(Calendar.SECOND,  0);
				cal.set(Calendar.MILLISECOND,  0);
				startChartDate = cal.getTime();
				// Stop is day 366 counted from the same start of year, with the time still at
				// midnight.
				cal.set(Calendar.DAY_OF_YEAR, 366);
				stopChartDate = cal.getTime();

				beginTime = String.format("%d",(startChartDate.getTime()/1000));
				this.app.redisGetDeviceHistory(device.getID(), dataType, requestID, beginTime,yearAggregate);
			}
			showLoadingView(true);
			selectElement(GraphType.YEAR_GRAPH);
			break;
		case R.id.graph_menu_float:
			menuWrapper.setVisibility(View.GONE);
			// Toggling float updates its marker, then re-enters onClick with the current range's
			// menu view, which builds a rolling or fixed window for the new mode and sends a fresh
			// request.
			isFloat=!isFloat;
			selectElement(GraphType.FLOAT_GRAPH);
			if(currentGraphType == GraphType.YEAR_GRAPH)
			{
				onClick(yearView);
			}
			else if(currentGraphType == GraphType.MONTH_GRAPH)
			{
				onClick(monthView);
			}
			else if(currentGraphType == GraphType.DAY_GRAPH)
			{
				onClick(dayView);
			}
			else if(currentGraphType == GraphType.WEEK_GRAPH)
			{
				onClick(weekView);
			}
			showLoadingView(true);
			break;
		}
		
		
	}
	
	/**
	 * Returns local midnight of the given instant, in milliseconds, using the default time zone.
	 */
	public long startOfDay(long time)
	{
	  Calendar cal = Calendar.getInstance();
	  cal.setTimeInMillis(time);
	  cal.set(Calendar.HOUR_OF_DAY,  0);
	  cal.set(Calendar.MINUTE,  0);
	  cal.set(Calendar.SECOND,  0);
	  cal.set(Calendar.MILLISECOND,  0);
	  return cal.getTimeInMillis();
	}
	
	/**
	 * Passes events to the base tile, then handles subscribe messages: a message whose value text
	 * contains requestID is stored and drawn with no point selected, and any other message is
	 * ignored.
	 */
	@Override
	public void onEvent(int eventId, Bundle params, boolean isBroadcasted)
	{
		super.onEvent(eventId, params, isBroadcasted);
		if (eventId == EventConstants.MESSAGE_SUBSCRIBE)
		{
			RedisSubscribeMessage message = gotSubscribeMessage(params);
			if (message != null)
			{
				String tmpMessage;
				tmpMessage=message.getValue();
				if(tmpMessage.contains(requestID))
				{
					currentJsonString=message.getValue();
					addGraph(graphLayout, message.getValue(), currentGraphType,-1,null,0);
					if(mCharts!=null)
					{
						mCharts[0].clearValues();
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the bundle has no message under that key or the message has no value, so
	 * onEvent can call contains on the value without its own null check.
	 */
	protected RedisSubscribeMessage gotSubscribeMessage(Bundle params)
    {
    	RedisSubscribeMessage message = (RedisSubscribeMessage) params.getSerializable("EXTRA_BUNDLED_MESSAGE");
    	if (message == null || message.getValue() == null)
    		message = null;
    	return message;
    }
	
	public enum GraphType { DAY_GRAPH, WEEK_GRAPH, MONTH_GRAPH, YEAR_GRAPH, FLOAT_GRAPH }

	/**
	 * Parses jsonString into valuesX and valuesY, refreshes the unit and colours, and replaces the
	 * chart view in graph_layout; when parsing yields no points, or arrays of different lengths,
	 * it shows the too-little-data text instead. extraSelectedSeries, event and parentWidth go to
	 * the chart for a highlighted point, with -1, null and 0 meaning none. Nothing happens if the
	 * layout or the text is null.
	 */
	public void addGraph(RelativeLayout myLayout,String jsonString,GraphType graphType, int extraSelectedSeries, MotionEvent event, float parentWidth)
	{
		if(myLayout!=null && jsonString!=null)
		{
			parseResponse(jsonString);
			// Runs after parsing because parseResponse sets kiloUnit, which chooses between base
			// and kilo units.
			setViewTypeElements();
			if(graph!=null)
			{
				myLayout.removeView(graph);
			}
			// Looked up from rootView by the same id as graphLayout, which every caller in this
			// class passes as myLayout.
			RelativeLayout myLayout1=(RelativeLayout)rootView.findViewById(R.id.graph_layout);
			if(valuesY!=null && valuesY.length>0 && valuesX!=null && valuesX.length>0 && valuesY.length==valuesX.length)
			{
				// Created once and refilled on later draws, so one chart object persists across
				// redraws.
				if(mCharts==null)
				{
					mCharts = new IChart[1];
					mCharts[0] =new ChartView(valuesY,valuesX,startChartDate,stopChartDate,extraSelectedSeries,deviceUnit,this,event,parentWidth);
				}
				else
				{
					mCharts[0].setValues(valuesY,valuesX,startChartDate,stopChartDate,extraSelectedSeries,deviceUnit,this,event,parentWidth);
				}
				// The first three colours follow the tile background of the data type, and the
				// last two use the shared line colour.
				if(illumination.equals(dataType))
				{
					mCharts[0].setGraphColors(parent.getResources().getColor(R.color.illumination_tile_background), 
							parent.getResources().getColor(R.color.illumination_tile_background), 
							parent.getResources().getColor(R.color.illumination_tile_background), 
							parent.getResources().getColor(R.color.graph_lines), 
							parent.getResources().getColor(R.color.graph_lines));
				}
				else if(power.equals(dataType))
				{
					mCharts[0].setGraphColors(parent.getResources().getColor(R.color.power_tile_background), 
						parent.getResources().getColor(R.color.power_tile_background), 
						parent.getResources().getColor(R.color.power_tile_background), 
						parent.getResources().getColor(R.color.graph_lines), 
						parent.getResources().getColor(R.color.graph_lines));
				}
				else if(consumption.equals(dataType))
				{
					mCharts[0].setGraphColors(parent.getResources().getColor(R.color.consumption_tile_background), 
						parent.getResources().getColor(R.color.consumption_tile_background), 
						parent.getResources().getColor(R.color.consumption_tile_background), 
						parent.getResources().getColor(R.color.graph_lines), 
						parent.getResources().getColor(R.color.graph_lines));
				}
				else if(humidity.equals(dataType))
				{
					mCharts[0].setGraphColors(parent.getResources().getColor(R.color.humidity_tile_background), 
						parent.getResources().getColor(R.color.humidity_tile_background), 
						parent.getResources().getColor(R.color.humidity_tile_background), 
						parent.getResources().getColor(R.color.graph_lines), 
						parent.getResources().getColor(R.color.graph_lines));
				}
				else if(temperature.equals(dataType))
				{
					mCharts[0].setGraphColors(parent.getResources().getColor(R.color.temperature_tile_background), 
					parent.getResources().getColor(R.color.temperature_tile_background), 
						parent.getResources().getColor(R.color.temperature_tile_background), 
						parent.getResources().getColor(R.color.graph_lines), 
						parent.getResources().getColor(R.color.graph_lines));
				}
				// Picks the chart builder for the range; calls in this class never pass
				// FLOAT_GRAPH, since currentGraphType only ever holds one of these four.
				ChartTypes chartType = new ChartTypes(parent);
				
				if(graphType==GraphType.DAY_GRAPH)
				{
					graph=chartType.getDayGraph(context, mCharts, isFloat);
				}
				else if(graphType==GraphType.WEEK_GRAPH)
				{
					graph=chartType.getWeekGraph(context, mCharts, isFloat);
				}
				else if(graphType==GraphType.MONTH_GRAPH)
				{
					graph=chartType.getMonthGraph(context, mCharts, isFloat);
				}
				else if(graphType==GraphType.YEAR_GRAPH)
				{
					graph=chartType.getYearGraph(context, mCharts, isFloat);
				}
				// The listener redraws from currentJsonString on every handled event and always
				// returns true, so the chart consumes the whole gesture.
				graph.setOnTouchListener(new View.OnTouchListener()
				{
					
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						int eventType = event.getAction();
	                     switch(eventType)
	                     {
	                               // On up or cancel the dashboard may scroll again; a gesture
	                               // that never passed movePixels counts as a tap and toggles the
	                               // range menu, then the chart is redrawn with no point selected.
	                               case MotionEvent.ACTION_UP:
	                               case MotionEvent.ACTION_CANCEL:
	                            	   
	                            	   if(GraphTile.this.onDashboardScrollListener!=null)
	                	    		   {
	                	    			   onDashboardScrollListener.startScrolling();
	                	    		   }
	                            	   if(wasMoved)
		                               {
	                            		   wasMoved=false;
		                               }
	                            	   else
	                            	   {  
	                            		   if(menuWrapper.getVisibility() == View.VISIBLE)
	                            		   {
	                            			   menuWrapper.setVisibility(View.GONE);
	                            		   }
	                            		   else
	                            		   {
	                            			   menuWrapper.setVisibility(View.VISIBLE);
	                            		   }
	                            	   }
		                                  addGraph(graphLayout, currentJsonString,currentGraphType,-1,null,0);
		                                  
		                                  if(mCharts!=null)
		                                  {
		                                	mCharts[0].clearValues();
		                                  }
		                                  break;

	                               // On down, if wasMoved is still set it is cleared and the
	                               // touched point is drawn selected; otherwise the chart is
	                               // redrawn plain. The down x is stored for measuring the drag.
	                               case MotionEvent.ACTION_DOWN:
	                      
	                                   if(wasMoved)
		                               {
	                            		   wasMoved=false;
	                            		   int selectedElement = mCharts[0].getPoint(event);
	                        			   addGraph(graphLayout,currentJsonString,currentGraphType,selectedElement,event,graph.getWidth()-40);
		                               }
	                                   else
	                                   {  
	                                	   addGraph(graphLayout,currentJsonString,currentGraphType,-1,null,0);
	                                   }
	                                   
	                                   actionDownEventX = event.getX();
	                                   break;

	                               // While moving, dashboard scrolling is paused so the drag stays
	                               // on the chart. The absolute horizontal offset from the down
	                               // position is compared with movePixels: a move from x 100 to x
	                               // 88 is 12 px and marks a drag. The point under the finger is
	                               // then drawn selected, with the graph width less 40 passed as
	                               // the chart width.
	                               case MotionEvent.ACTION_MOVE:
	                            	   if(GraphTile.this.onDashboardScrollListener!=null)
	                	    		   {
	                	    			   onDashboardScrollListener.stopScrolling();
	                	    		   }
	                            	   
	                            	   float downX = actionDownEventX;
	                            	   float upX=event.getX();
	                            	   float dim;
	                            	   if(downX > upX)
	                            	   {
	                            		   dim=downX-upX;
	                            	   }
	                            	   else
	                            	   {
	                            		   dim=upX-downX;
	                            	   }
	                            	   if(dim>movePixels)
	                            	   {
	                            		   wasMoved = true;
	                            	   }
	                            	   int selectedElement = mCharts[0].getPoint(event);
		                               addGraph(graphLayout,currentJsonString,currentGraphType,selectedElement,event,graph.getWidth()-40);
		                               break;
	                     }
	                     return true;
					}
				});
				
				// The loading state ends only once there is a chart to add, and the view fills the
				// layout from its top-left corner.
				showLoadingView(false);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
				myLayout1.addView(graph, params);

				// Cleared so that the next draw uses only freshly parsed values.
				valuesY = null;
		    	valuesX = null;	
			}
			else
			{
	    		showTooLittleDataText(true);
	    	}
	        // Refreshes the title, unit and average, which parsing may have changed.
	        updateStatus();
		}
	}
	
	/**
	 * Reads a response with a numeric count and a data array of [Unix seconds, value] pairs, keeps
	 * the pairs inside the chart window, and fills valuesX, valuesY and averageValue. count sizes
	 * the temporary arrays, so it must be at least the number of kept points. Any exception,
	 * including a bad count or malformed JSON, is printed and resets the chart window, and the
	 * value arrays are not reassigned.
	 */
	public void parseResponse(String jsonString)
    {
    	try
    	{
    		kiloUnit=false;
    		JSONObject jsonObject = new JSONObject(jsonString);
        	String count = jsonObject.getString("count");

        	int elementsCount = Integer.parseInt(count);
        	
        	Date tmpValuesX[] = new Date[elementsCount];
        	Double tmpValuesY[] = new Double[elementsCount];
        	double filterDate=-1;
        	boolean filterRemoveMeasurement=false;
        	JSONArray data = jsonObject.getJSONArray("data");
        	averageValue=0;
        	int tableSize=0;
        	for(int i=0;i<data.length();i++)
        	{
    			JSONArray val = (JSONArray) data.get(i);
    			
    			// Timestamps are in seconds and are scaled to milliseconds for the comparison;
    			// both ends of the window are inclusive.
    			if(val.getLong(0)*1000 < startChartDate.getTime() ||
    					val.getLong(0)*1000 > stopChartDate.getTime())
    			{
    				continue;
    			}
    			
    			// In the year range a point is dropped when it is less than 3.5 days (302,400 s)
    			// after the last kept point. With daily points from t0, the points at t0 and t0+4d
    			// are kept and the three between are dropped; weekly points are all kept.
    			if(currentGraphType == GraphType.YEAR_GRAPH)
    			{
    				if(filterDate==-1)
    				{
    					filterDate=val.getLong(0);
    				}
    				else if(filterDate + 3.5*24*3600 > val.getLong(0))
    				{
    					filterRemoveMeasurement = true;
    				}
    			}
    			if(!filterRemoveMeasurement)
    			{
    				tmpValuesY[tableSize]=val.getDouble(1);

    				// Only the three types with kilo units check the 1000 threshold, and one value
    				// at or above it switches the whole series.
    				if(tmpValuesY[tableSize]>=1000 &&
    					(illumination.equals(dataType) ||
    					power.equals(dataType) ||
    					consumption.equals(dataType)))
    				{
    					kiloUnit=true;
    				}
    				averageValue+=tmpValuesY[tableSize];
    				tmpValuesX[tableSize]=new Date((val.getLong(0) * 1000));
    				++tableSize;
        			filterDate=val.getLong(0);
    			}
    			else
    			{
    				// Reset so that the drop applies to this point only.
    				filterRemoveMeasurement = false;
    			}
        	}
        	// Copies the kept points into exact-size arrays and scales by 1000 when kiloUnit is
        	// set: kept values 800 and 1200 become 0.8 and 1.2, and the average (800 + 1200) / 2 =
        	// 1000 becomes 1.0.
        	valuesX = new Date[tableSize];
        	valuesY = new Double[tableSize];

        	for(int i=0;i<tableSize;++i)
        	{
        		valuesX[i]=tmpValuesX[i];
        		if(kiloUnit)
	    		{
        			valuesY[i]=tmpValuesY[i]*1.0/1000;
	    		}
        		else
        		{
        			valuesY[i]=tmpValuesY[i];
        		}
        	}
    		// With no kept points the average stays 0, and the empty arrays make addGraph show the
    		// too-little-data text.
    		if(tableSize>0){
    			averageValue/=tableSize;
    		}
        	if(kiloUnit)
        	{
        		averageValue/=1000;
        	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		//default interval is 1 day.
    		startChartDate= new Date(System.currentTimeMillis() - 86400*1000);
    		stopChartDate= new Date();
    	}
    }
}
