/*
 * Renders a statistics chart as a PNG straight into the HTTP response. `renderChart` resolves the
 * count configuration and list model for the requested module, then settles the user's grouping
 * and target selection. It builds a SQL filter from the user's login, fills `countConfig.dataset`
 * through `CountReportBuilder`, and draws that dataset with the JFreeChart style chosen by
 * `result_type`. The configuration must be loaded and joins resolved before the dataset is filled,
 * and the dataset must be filled before any chart is created.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.Api;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.util.WebUtil;

import java.awt.Color;
import java.awt.GradientPaint;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LayeredBarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.util.SortOrder;
import org.jfree.util.TableOrder;

public final class ChartRenderer
{
    /**
     * Reads every choice from request parameters and the session. On the non-drill path with
     * targets supplied, the grouping choice is also written back as the user's saved
     * configuration.
     */
    public static void renderChart(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Debug output prints the raw query string when `Api.debug` is "1".
        if (Api.debug.equalsIgnoreCase("1"))
        {
            System.out.println("---------------" + request.getQueryString());
        }

        String moduleName = ModuleCache.getModuleName(request);
        String resultType;
        // A missing `result_type` or "0" falls back to "1", the horizontal bar chart.
        if ((resultType = request.getParameter("result_type")) == null || resultType.equalsIgnoreCase("0"))
        {
            resultType = "1";
        }
		
        CountConfig countConfig = null;
        // The count configuration is looked up per module, and its `listId` then selects the list
        // model that supplies the filter template and column definitions.
        countConfig = CountCache.get(moduleName, request);
		
        ListModel listModel = null;
        listModel = ConfigCache.getOrCreate(countConfig.listId);
	
		String modulId ;
		MenuItem menuItem ; 
		
		String hrefUrl = "";
		// The `modul_id` parameter is captured here even when no menu item matches. In that case
		// `hrefUrl` stays "" and `init` still receives the raw module id.
		if( ( menuItem = ModuleCache.getModule( modulId = request.getParameter( "modul_id" ) ) ) != null ) 
			{ hrefUrl = menuItem.hrefUrl; } 

        // The initialised list model is attached to the count configuration so that the dataset
        // builders can reach its definitions through `countConfig`.
        listModel.init( "", "", hrefUrl, modulId, request );
        countConfig.countDefinition = listModel;
        if (countConfig == null || listModel == null)
        {
            throw new LFException("error102");
        }
		

        UserLogin user = new UserLogin();
        // The user is rebuilt from the string row stored in the session under "userInfo". Its
        // `userId` keys the saved selections, and the whole object is handed to the filter
        // builder.
        user.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));

		
		{
            String drillColParam;
            // With no `selecttarget` parameter this is a first or plain load, so the user's saved
            // selection is used. A submitted form instead overrides it and is then saved back.
            if (WebUtil.isBlank(request.getParameter("selecttarget")))
            {
                countConfig.loadUserConfig(user.userId);
				
                // With no saved left grouping, head group, left groups and targets all fall back
                // to the configuration defaults together, so the three stay consistent.
                if (countConfig.selectedLeft == null)
                {
                    countConfig.selectedHead = countConfig.defaultHeadGroup;
                    countConfig.selectedLeft = countConfig.defaultLeftGroups;
                    countConfig.selectedTargetIds = countConfig.defaultTargetIds;
                }
            }
            else
            {
                countConfig.selectedHead = request.getParameter("selectheadgroup");
                // A normal form post sends targets and left groups as repeated parameters. A
                // drill-down request packs each list into one parameter joined by
                // `BillSettings.dollarMarker`.
                if (WebUtil.isBlank(request.getParameter("isdrill")))
                {
                    countConfig.selectedTargetIds = request.getParameterValues("selecttarget");
                    countConfig.selectedLeft = request.getParameterValues("selectleftgroup");
                }
                else
                {
                    // On drill-down the user's scale settings are also reloaded, after both lists
                    // have been set from the request.
                    countConfig.selectedLeft = WebUtil.splitTrimmed(request.getParameter("selectleftgroup"), BillSettings.dollarMarker);
                    countConfig.selectedTargetIds = WebUtil.splitTrimmed(request.getParameter("selecttarget"), BillSettings.dollarMarker);
                    countConfig.loadUserScaleConfig(user.userId);
                }
                // Runs on both the form and drill branches, so the user's next plain load restores
                // this selection.
                countConfig.saveUserConfig(user.userId);
            }
			
            // The where-clause is built from the list model's filter template for this user and
            // shared by both dataset paths.
            String filter = listModel.filterTemplate.buildWhereClause(user);
			
            // A selected head group makes the report two-dimensional (cross table). Otherwise the
            // simple path groups by left dimensions only.
            if (!WebUtil.isBlank(countConfig.selectedHead))
            {
                String cutValue = request.getParameter("userCutValue");
                String cutLen = request.getParameter("userCutLen");
                
                drillColParam = request.getParameter("drillCol");
                countConfig.userCutValue = cutValue;
                countConfig.userCutLen = cutLen;
				
                if (WebUtil.isBlank(drillColParam))
                {
                    // When no `drillCol` is supplied, `drillCol` is set to 99.
                    countConfig.drillCol = 99;
                }
                else
                {
                    countConfig.drillCol = WebUtil.parseIntSafe(drillColParam);
                }
				
                // The order matters: `loadConfig` sets up the cross layout, `resolveJoins` then
                // works out table joins, and only then can `fillCrossDataset` query into
                // `countConfig.dataset`.
                countConfig.loadConfig();
                countConfig.resolveJoins();
                CountReportBuilder.fillCrossDataset(filter, countConfig, listModel, request);
            }
            else
            {
                String cutValue = request.getParameter("userCutValue");
                String cutLen = request.getParameter("userCutLen");
				
                drillColParam = request.getParameter("drillCol");
                countConfig.userCutValue = cutValue;
                countConfig.userCutLen = cutLen;
				
                if (WebUtil.isBlank(drillColParam))
                {
                    countConfig.drillCol = 99;
                }
                else
                {
                    countConfig.drillCol = WebUtil.parseIntSafe(drillColParam);
                }
                // Same sequence as the cross path, but `loadDimensions` prepares the single-axis
                // grouping before joins are resolved and the simple dataset is filled.
                countConfig.loadDimensions();
                countConfig.resolveJoins();
                CountReportBuilder.fillSimpleDataset(filter, countConfig, listModel, request);
            }
			
            JFreeChart chart = null;

            // The stream is taken before the chart is built so that the `finally` block closes it
            // whether building or writing succeeds or throws.
            OutputStream out = response.getOutputStream();

            try
            {
                // The codes select chart types: 1/2 flat bars horizontal/vertical, 3/4 3D bars,
                // 5/6 layered bars, 7/8 flat/3D multiple pies, 9 area, 10 line, 11 stacked 3D
                // bars. Every XY-style chart uses `remark` as title and
                // `dimensionLabel`/`dimensionSubLabel` as axis labels, with legend and tooltips on
                // and URLs off.
                if (resultType.equalsIgnoreCase("1"))
                {
                    chart = ChartFactory.createBarChart(countConfig.remark, countConfig.dimensionLabel, countConfig.dimensionSubLabel, countConfig.dataset, PlotOrientation.HORIZONTAL, true, true, false);
                }
                else if (resultType.equalsIgnoreCase("2"))
                {
                    chart = ChartFactory.createBarChart(countConfig.remark, countConfig.dimensionLabel, countConfig.dimensionSubLabel, countConfig.dataset, PlotOrientation.VERTICAL, true, true, false);
                    CategoryPlot plot = (CategoryPlot)chart.getPlot();
                    CategoryAxis domainAxis;
                    (domainAxis = plot.getDomainAxis()).setMaximumCategoryLabelLines(Integer.MAX_VALUE);
                    // Category labels may wrap onto any number of lines and are rotated upward by
                    // π/4 radians (45°) so long names on a vertical chart do not overlap.
                    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.7853981633974483D));
                }
                else if (resultType.equalsIgnoreCase("3"))  
                {
                    chart = ChartFactory.createBarChart3D(countConfig.remark, countConfig.dimensionLabel, countConfig.dimensionSubLabel, countConfig.dataset, PlotOrientation.HORIZONTAL, true, true, false);
                }
                else if (resultType.equalsIgnoreCase("4"))
                {
                    chart = ChartFactory.createBarChart3D(countConfig.remark, countConfig.dimensionLabel, countConfig.dimensionSubLabel, countConfig.dataset, PlotOrientation.VERTICAL, true, true, false);
                    CategoryPlot plot = (CategoryPlot)chart.getPlot();
                    CategoryAxis domainAxis;
                    (domainAxis = plot.getDomainAxis()).setMaximumCategoryLabelLines(Integer.MAX_VALUE);
                    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.7853981633974483D));
                }
                else if (resultType.equalsIgnoreCase("5"))  
                {
                    chart = ChartFactory.createBarChart(countConfig.remark, countConfig.dimensionLabel, countConfig.dimensionSubLabel, countConfig.dataset, PlotOrientation.HORIZONTAL, true, true, false);
                    CategoryPlot plot = (CategoryPlot)chart.getPlot();
                    CategoryAxis domainAxis = plot.getDomainAxis();

                    domainAxis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
                    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.7853981633974483D));
                    // Styles the plot with a light grey background and white grid lines, with
                    // domain grid lines switched on.
                    plot.setBackgroundPaint(Color.lightGray);
                    plot.setDomainGridlinePaint(Color.white);
                    plot.setDomainGridlinesVisible(true);
                    plot.setRangeGridlinePaint(Color.white);
                    NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
                    // Integer tick units keep the value axis on whole numbers, which suits counts.
                    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

                    LayeredBarRenderer renderer;
                    (renderer = new LayeredBarRenderer()).setDrawBarOutline(false);
                    plot.setRenderer(renderer);
                    // Rows (series) are rendered in descending order, reversing the default
                    // drawing sequence of the layered bars.
                    plot.setRowRenderingOrder(SortOrder.DESCENDING);
                    GradientPaint bluePaint = new GradientPaint(0.0F, 0.0F, Color.blue, 0.0F, 0.0F, new Color(0, 0, 64));
                    GradientPaint greenPaint = new GradientPaint(0.0F, 0.0F, Color.green, 0.0F, 0.0F, new Color(0, 64, 0));
                    GradientPaint redPaint = new GradientPaint(0.0F, 0.0F, Color.red, 0.0F, 0.0F, new Color(64, 0, 0));
                    // Only series 0, 1 and 2 get these blue, green and red gradients. Any further
                    // series keep the renderer's own paint.
                    renderer.setSeriesPaint(0, bluePaint);
                    renderer.setSeriesPaint(1, greenPaint);
                    renderer.setSeriesPaint(2, redPaint);
                }
                else if (resultType.equalsIgnoreCase("6"))  
                {
                    chart = ChartFactory.createBarChart(countConfig.remark, countConfig.dimensionLabel, countConfig.dimensionSubLabel, countConfig.dataset, PlotOrientation.VERTICAL, true, true, false);
                    CategoryPlot plot = (CategoryPlot)chart.getPlot();
                    CategoryAxis domainAxis = plot.getDomainAxis();

                    domainAxis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
                    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.7853981633974483D));
                    plot.setBackgroundPaint(Color.lightGray);
                    plot.setDomainGridlinePaint(Color.white);
                    plot.setDomainGridlinesVisible(true);
                    plot.setRangeGridlinePaint(Color.white);
                    NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
                    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

                    LayeredBarRenderer renderer;
                    (renderer = new LayeredBarRenderer()).setDrawBarOutline(false);
                    plot.setRenderer(renderer);
                    plot.setRowRenderingOrder(SortOrder.DESCENDING);
                    GradientPaint bluePaint = new GradientPaint(0.0F, 0.0F, Color.blue, 0.0F, 0.0F, new Color(0, 0, 64));
                    GradientPaint greenPaint = new GradientPaint(0.0F, 0.0F, Color.green, 0.0F, 0.0F, new Color(0, 64, 0));
                    GradientPaint redPaint = new GradientPaint(0.0F, 0.0F, Color.red, 0.0F, 0.0F, new Color(64, 0, 0));
                    renderer.setSeriesPaint(0, bluePaint);
                    renderer.setSeriesPaint(1, greenPaint);
                    renderer.setSeriesPaint(2, redPaint);
                }
                else if (resultType.equalsIgnoreCase("7"))
                {
                    // `TableOrder.BY_ROW` draws one pie per dataset row, each splitting that row's
                    // values across the columns. Axis labels are not used.
                    chart = ChartFactory.createMultiplePieChart(countConfig.remark, countConfig.dataset, TableOrder.BY_ROW, true, true, false);
                }
                else if (resultType.equalsIgnoreCase("8"))
                {
                    chart = ChartFactory.createMultiplePieChart3D(countConfig.remark, countConfig.dataset, TableOrder.BY_ROW, true, true, false);
                }
                else if (resultType.equalsIgnoreCase("9"))
                {
                    // The area chart takes the default styling, with no label rotation.
                    chart = ChartFactory.createAreaChart(countConfig.remark, countConfig.dimensionLabel, countConfig.dimensionSubLabel, countConfig.dataset, PlotOrientation.VERTICAL, true, true, false);
                }
                else if (resultType.equalsIgnoreCase("10"))
                {
                    chart = ChartFactory.createLineChart(countConfig.remark, countConfig.dimensionLabel, countConfig.dimensionSubLabel, countConfig.dataset, PlotOrientation.VERTICAL, true, true, false);
                    chart.setBackgroundPaint(Color.white);
                    CategoryPlot plot = (CategoryPlot)chart.getPlot();
                    CategoryAxis domainAxis;
                    (domainAxis = plot.getDomainAxis()).setMaximumCategoryLabelLines(Integer.MAX_VALUE);
                    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.7853981633974483D));
                    LineAndShapeRenderer lineRenderer;
                    (lineRenderer = (LineAndShapeRenderer)plot.getRenderer()).setLinesVisible(true);
                    lineRenderer.setShapesVisible(true);
                    lineRenderer.setDrawOutlines(true);
                    lineRenderer.setUseFillPaint(true);
                    lineRenderer.setDrawOutlines(true);
                    lineRenderer.setFillPaint(Color.white);
                }
                else if (resultType.equalsIgnoreCase("11"))
                {
                    // Series are stacked in each 3D bar on a white chart background, with the same
                    // rotated category labels.
                    chart = ChartFactory.createStackedBarChart3D(countConfig.remark, countConfig.dimensionLabel, countConfig.dimensionSubLabel, countConfig.dataset, PlotOrientation.VERTICAL, true, true, false);
                    chart.setBackgroundPaint(Color.white);
                    CategoryPlot plot = (CategoryPlot)chart.getPlot();
                    CategoryAxis domainAxis;
                    (domainAxis = plot.getDomainAxis()).setMaximumCategoryLabelLines(Integer.MAX_VALUE);
                    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.7853981633974483D));
                }

                // The content type is set before any bytes are written, so the client treats the
                // body as an image.
                response.setContentType("image/png");
                // The chart is encoded at a fixed 700×500 pixels.
                ChartUtilities.writeChartAsPNG(out, chart, 700, 500);
            }
            finally
            {
                out.close();
            }

        }
    }
}
