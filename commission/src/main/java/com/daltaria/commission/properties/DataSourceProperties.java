/*
 * Spring binds every entry under the datasource prefix into this list of DataSourceDTO objects.
 */
package com.daltaria.commission.properties;

import com.daltaria.commission.dto.DataSourceDTO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The data sources whose SQL files are run, from datasource.data-source-dto-list in application.yml.
 */
@Component
@ConfigurationProperties(prefix = "datasource")
public class DataSourceProperties {

    /**
     * Starts empty rather than null, so a reader iterating it sees no sources when none are
     * configured.
     */
    private List<DataSourceDTO> dataSourceDTOList = new ArrayList<>();

    public List<DataSourceDTO> getDataSourceDTOList() {
        return dataSourceDTOList;
    }

    public void setDataSourceDTOList(List<DataSourceDTO> dataSourceDTOList) {
        this.dataSourceDTOList = dataSourceDTOList;
    }
}
