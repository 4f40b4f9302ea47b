/** 大地图地点: 名称、地图坐标、图块坐标、目标场景号、出口偏移与朝向 */
public final class menuLeft {
	String name;
	short x, y, imgX, imgY, dx, dy;
	/**
	 * targetId indexes DataLoader.sceneNames, which DataLoaderTest checks for every location.
	 */
	byte targetId, direction;
}
