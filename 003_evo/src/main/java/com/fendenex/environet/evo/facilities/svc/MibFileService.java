/*
 * Checks an uploaded MIB station file, imports it through the Niagara MIB DAO, then writes the
 * imported file's bytes to the station through the station service, while listing MIB files goes
 * straight to the DAO.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraMibFileDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.IOException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class MibFileService {

    private final NiagaraMibFileDao niagaraMibFileDao;

    private final StationService stationService;

    public QueryResult<StationFileDto> getMibFiles(Query query) {
        return niagaraMibFileDao.getMibFiles(query);
    }

    public StationFileDto importMib(StationFileDto stationFileDto) throws IOException {

        if (stationFileDto == null) {
            throw new InvalidParameterException(MessageKeys.STATION_NULL_MIB_FILE);
        }

        // An upload with no raw data is refused here, before the DAO or the station service is
        // called.
        if (stationFileDto.getRawFileData().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.STATION_EMPTY_MIB_FILE);
        }

        stationFileDto = niagaraMibFileDao.importMib(stationFileDto);
        // The path and Base64 bytes come from the DTO that the import returned, so the import must
        // run first.
        stationService.writeFile(stationFileDto.getPath(),stationFileDto.getBytesAsBase64());

        return stationFileDto;
    }

}
