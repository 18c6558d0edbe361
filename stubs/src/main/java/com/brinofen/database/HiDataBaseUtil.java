// Stand-in for the platform's HiDataBaseUtil: runs SQL over JDBC with its values bound as parameters.
package com.brinofen.database;

import com.brinofen.exception.HiException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HiDataBaseUtil {
	private final String url;

	public HiDataBaseUtil(String url) {
		this.url = url;
	}

	// each row is a map from column label to value
	public List<Map<String, Object>> execQueryBind(String sql, String[] values) throws HiException {
		try (Connection c = DriverManager.getConnection(url);
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setString(i + 1, values[i]);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException e) {
			throw new HiException("220050", sql, e);
		}
	}
}
