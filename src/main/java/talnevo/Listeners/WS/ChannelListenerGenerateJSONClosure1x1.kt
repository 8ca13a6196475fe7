package talnevo.Listeners.WS

import org.json.JSONObject

import talnevo.Utils.json
import talnevo.Utils.jsonArray

internal class ChannelListenerGenerateJSONClosure1x1(private val outer: ChannelListenerGenerateJSONClosure) : (JSONObject) -> Unit
{
	override fun invoke(obj: JSONObject)
	{
		obj.put("add", jsonArray {
			for (channel in outer.addChannel) {
				put(json {
					put("id", channel.id)
					put("name", channel.name)
					put("link", channel.link)
				})
			}
		})
		obj.put("rem", jsonArray {
			for (channel in outer.removeChannel) {
				put(json {
					put("id", channel.id)
					put("name", channel.name)
					put("link", channel.link)
				})
			}
		})
		obj.put("upd", jsonArray {
			for (channel in outer.updateChannel) {
				put(json {
					put("id", channel.id)
					put("name", channel.name)
					put("link", channel.link)
				})
			}
		})
	}
	
}
